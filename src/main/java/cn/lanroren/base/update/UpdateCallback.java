package cn.lanroren.base.update;

/**
 * 升级模块--升级回调
 *
 */
public interface UpdateCallback {
    /**
     * 当进度改变
     * @param progress 进度
     */
    public void onProgress(int progress);

    /**
     * 当下载完成或失败
     * @param isWin 是否成功
     * @param message 提示信息
     */
    public void onDownloadResult(Boolean isWin,CharSequence message);

    /**
     * 当安装完成
     */
    public void onInstall();
    
    /**
     * 当获取最新版本完成
     * @param hasNewVersion 是否有新版本
     * @param version 最新版本号
     * @param feature 更新特性
     */
    public void onVersionChecked(Boolean hasNewVersion,String version,String feature);
    
    /**
     * 当检查版本失败
     */
    public void onCheckFailed();

	public void onDownloadCancelled();
}
