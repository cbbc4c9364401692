package notifymodel;

public class NotifyModel {
    public String title;
    public String content;
    /** Opened on a tap, in the app or in a browser. */
    public String url;
    public boolean openUrlInApp;
    /** Seconds to wait before showing; 0 shows at once. */
    public int interval;
}
