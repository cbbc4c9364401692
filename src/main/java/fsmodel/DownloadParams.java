package fsmodel;

public class DownloadParams {
    public String url;
    /** The plug-in path to save to. */
    public String path;
    /** Fetches again a file that is already done. */
    public boolean force;
    /** Opens the file when it is done. */
    public boolean autoOpen;
}
