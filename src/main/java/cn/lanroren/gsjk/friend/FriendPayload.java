/*
 * Bundles a title, text content, raw bytes and a success flag for passing between callers, with
 * plain accessors and no logic.
 */
package cn.lanroren.gsjk.friend;

public class FriendPayload {
    private String title;
    private String content;
    /**
     * setData and getData pass the array reference itself, so changes made by either side show in
     * both.
     */
    private byte[] data;
    private boolean success;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public byte[] getData() {
        return data;
    }

    public boolean isSuccess() {
        return success;
    }
}
