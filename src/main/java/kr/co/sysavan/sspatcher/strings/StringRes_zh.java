/*
 * Supplies the Simplified Chinese text for the StringRes messages: network failures that stop an
 * update, the update check and loading progress, the fatal no-server notice, and dialog titles and
 * button labels. Each method returns a fixed literal, so the language shown depends on which
 * StringRes subclass is in use.
 */
package kr.co.sysavan.sspatcher.strings;

class StringRes_zh extends StringRes {
    public StringRes_zh() {	
    }
    
    public String network_airplane() {
        return "您的设备已设为[飞行模式], 将无法进行更新。";
    }
    public String network_not_available() {
        return "找不到网路，将无法进行更新。";
    }
    public String network_timeout() {
        return "网络连接不稳定，将无法进行更新。";
    }
    public String network_file_not_downloaded() {
        return "无法下载软件。";
    }
    public String network_file_invalid() {
        return "无法识别更新软件。";
    }
    
    public String check_update() {
        return "正在检查更新文件列表…";
    }
    public String patcher_updating_now() {
        return "正在载入…";
    }
    
    public String fatal_failed_to_connect_to_server() {
        return "无法连接到服务器。安装应用程序后需至少连接一次服务器下载列表。请检查网络连接后，重新运行应用程序。";
    }
    
    public String fatal_dlg_title() {
        return "提醒";
    }
    
    public String notice_dlg_title() {
        return "通知";
    }
    
    public String dlg_confirm() {
        return "确认";
    }
    
    public String dlg_update() {
        return "更新";
    }
    
    public String dlg_cancel() {
        return "取消";
    }
}
