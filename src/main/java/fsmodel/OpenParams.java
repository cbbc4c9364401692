package fsmodel;

public class OpenParams {
    /** The plug-in path of the file. */
    public String s;
}
