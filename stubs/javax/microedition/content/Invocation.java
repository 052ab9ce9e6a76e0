package javax.microedition.content;

/** SKELETON stand-in */
public class Invocation {
    private String[] args;
    public Invocation(String url) { }
    public void setURL(String url) { }
    public void setType(String type) { }
    public void setID(String id) { }
    public void setArgs(String[] args) { this.args = args; }
    public String[] getArgs() { return args; }
}
