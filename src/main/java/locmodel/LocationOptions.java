package locmodel;

public class LocationOptions {
    /** Replies for each new fix until stopped. */
    public boolean watch;
    /** Seconds between fixes while watching. */
    public int watchInterval;
    /** Asks for no address. */
    public boolean notAddress;
    public String notifyTitle;
    public String notifyContent;
}
