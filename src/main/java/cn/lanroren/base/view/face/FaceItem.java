/*
 * Data holder for one picker cell: an emoji has a code and asset image name, a padding blank has
 * neither, and the delete key carries only a drawable resource id.
 */
package cn.lanroren.base.view.face;

/**
 * 表情类
 */
public class FaceItem {
    /** assets里的图片名 */
    private String imageName;
    /**表情编码*/
    private String code;
    /**表情的资源id */
    private int resId;

    public int getResId() {
        return resId;
    }

    public void setResId(int resId) {
        this.resId = resId;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    public String getImageName() {
        return imageName;
    }
}
