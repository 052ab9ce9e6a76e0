package javax.microedition.content;

/**
 * Stand-in for a JSR 211 invocation: the request (URL, content type, handler ID, arguments) that the
 * registry hands to a content handler.
 */
public class Invocation {

    private String url;
    private String type;
    private String id;
    private String[] args;

    public Invocation(String url) {
        this.url = url;
    }

    public void setURL(String url) {
        this.url = url;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getID() {
        return id;
    }

    public void setArgs(String[] args) {
        this.args = args;
    }

    public String[] getArgs() {
        return args;
    }
}
