/*
 * Interprets the engine's script commands and provides the file, network and property services
 * those commands use. executeCommand reads the "t" parameter and hands the command to a family
 * handler. Each handler reads its arguments through argOrVar, which takes the literal "url"+i or
 * the text of the variable named by "var"+i, and writes results back into ScriptContext variables.
 * The handlers share static state: outputBuffer collects the XML that a later "com send" posts,
 * the two record stores are opened by init and closed by closeStores, and there is an in-memory
 * byte cache, the settings table and the properties table read by resolveProperty. Resources are
 * looked up in the cache, then the stores, then the jar, then over HTTP with redirects and a
 * session cookie. The class also serves as the engine's exception, as a CommandListener, and as
 * the base and fallback for the optional media, messaging and platform request handlers loaded by
 * name.
 */
package com.jalnenix.egeng.script;

import com.jalnenix.egeng.vmlayer.MidletSuite;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * Interpreter for the script commands of the engine.
 *
 * The class also serves as the engine's exception type and, when created
 * through newArrayListener or newStateListener, as a command listener.
 * Instances of subclasses loaded by name provide the optional media,
 * messaging and platform request APIs.
 */
public class ScriptCommand extends RuntimeException implements CommandListener
{
    /**
     * For exceptions this is the kind returned by getKind: 0 wraps errors caught in commandAction,
     * 1 a bad schedule-action, 2 I/O failures, 3 bad or unknown commands, 5 a non-list variable
     * and 8 a SecurityException while connecting. For listener instances it selects the branch
     * taken in commandAction.
     */
    private int op;
    private String message;
    /**
     * Holds a Throwable for exceptions, but listener instances keep the popup array or the
     * ScriptContext here. getCause and getState each cast it, so each accessor only applies to the
     * matching kind of instance.
     */
    private Object cause;

    public ScriptCommand(int aOp, String aMsg)
    {
        this.op = aOp;
        this.message = aMsg;
    }

    /**
     * The message joins the caller's text, the cause's class and its message if there is one. For
     * example, "Invalid value" with a NumberFormatException whose message is "abc" becomes
     * "Invalid value. The cause was class java.lang.NumberFormatException: abc".
     */
    public ScriptCommand(int aOp, String aMsg, Throwable aCause)
    {
        this.op = aOp;
        this.cause = aCause;
        this.message = aMsg + ". The cause was " + aCause.getClass();
        String txt = aCause.getMessage();
        if (txt != null)
            this.message += ": " + txt;
    }

    /**
     * Creates a new exception from a cause and an operation.
     * The message describing the exception is the class of the cause
     * and the message of the cause, if any.
     */
    public ScriptCommand(int aOp, Throwable aCause)
    {
        this.op = aOp;
        this.cause = aCause;
        this.message = "The cause was " + aCause.getClass();
        String txt = aCause.getMessage();
        if (txt != null)
            this.message += ": " + txt;
    }

    /**
     * Only instances built from a Throwable store one here; listener instances keep an array or a
     * ScriptContext in the same field.
     */
    public Throwable getCause()
    {
        return (Throwable) cause;
    }

    /**
     * Returns the message given at construction time, including appended text.
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Appends a message to the current message.
     */
    public final void appendMessage(String msg)
    {
        // No separator is inserted, so the caller must include any leading space or punctuation in
        // msg.
        message = new StringBuffer().append(message).append(msg).toString();
    }

    /**
     * Retrieves the value of <code>op</code>.
     */
    public final int getKind()
    {
        return op;
    }

    /**
     * Creates the fallback handler for the optional APIs.
     */
    ScriptCommand()
    {
    }

    /**
     * Used only by the listener factories below. The message is left null because these instances
     * are never thrown.
     */
    private ScriptCommand(int aOp, Object aCause)
    {
        this.op = aOp;
        this.cause = aCause;
    }

    /**
     * With op 1, every command on the screen is passed together with this array to
     * ArrayOps.dispatch.
     */
    static CommandListener newArrayListener(Object[] aPopup)
    {
        return new ScriptCommand(1, aPopup);
    }

    /**
     * With op 2, commands are resolved against the state's command list and lead to
     * state.navigate.
     */
    static CommandListener newStateListener(ScriptContext aState)
    {
        return new ScriptCommand(2, aState);
    }

    /**
     * Everything thrown while handling the command is wrapped as a kind 0 exception and given to
     * ArrayOps.reportError, so nothing propagates back to the caller that delivered the key event.
     */
    public final void commandAction(Command aCmd, Displayable aScreen)
    {
        try
        {
            if (op == 1)
            {
                ArrayOps.dispatch((Object[]) cause, aCmd);
                return;
            }

            if (op == 2)
            {
                ScriptContext state = (ScriptContext) cause;
                // Lookup command in corresponding command list and
                // read next state
                // With soft keys enabled, only EXIT commands are looked up here, and every other
                // command does nothing.
                if ((!ArrayOps.engine.softKeys.isEnabled() || aCmd.getCommandType()
                        == Command.EXIT))
                {
                    // state.commands is a flat list of pairs: the Command at even index 2i and the
                    // target name at 2i+1. With 6 elements there are 3 pairs. The loop compares by
                    // identity, so only the exact Command object registered on the screen matches.
                    int idx = state.commands.size() / 2;
                    for (int i = 0; i < idx; i++)
                    {
                        if (state.commands.elementAt(i << 1) != aCmd)
                        {
                            continue;
                        }
                        // The first matching pair wins, and its name decides where navigation
                        // goes. Commands with no pair fall through and do nothing.
                        state.navigate((String) state.commands.elementAt(
                            (i << 1) + 1));
                        return;
                    }
                }

                return;
            }

            // op 3 only completes the pending screen through ArrayOps.finishScreen. Any other op
            // value is ignored.
            if (op == 3)
                ArrayOps.finishScreen();
            return;
        }
        catch (Throwable t)
        {
            ArrayOps.reportError(new ScriptCommand(0, t));
            return;
        }
    }

    // The methods below are the fallbacks used when an optional API is
    // missing; the classes loaded by name override them.

    String playSound(String url, String mime)
    {
        // The returned text is stored by runMediaCommand into the caller's target variable, so
        // scripts see this message as the result of "start".
        return "MMA support not detected";
    }

    /**
     * Filled on the first "mma" command, either with the loaded sound player or with a fallback
     * instance. disableOptionalApis may set it beforehand, and the probe is then skipped.
     */
    private static ScriptCommand mediaHandler;

    String stopSound()
    {
        return "MMA support not detected";
    }

    /**
     * Loaded lazily by runVideoCommand in the same way as mediaHandler.
     */
    static ScriptCommand videoHandler;

    String sendSms(String aDest, String aText)
    {
        return "WMA support not detected";
    }

    String platformRequest(String aUrl)
    {
        return "Request not supported";
    }

    /**
     * Fallback instances report that the optional API is unavailable.
     */
    boolean isSupported()
    {
        return false;
    }

    void reset()
    {
    }

    String playVideo(String url, String mime)
    {
        return "MMA support not detected";
    }

    String stopVideo()
    {
        return "MMA support not detected";
    }

    /**
     * Only meaningful for listeners built by newStateListener, whose cause is the ScriptContext.
     */
    public final ScriptContext getState()
    {
        return (ScriptContext) cause;
    }

    /**
     * Executes one script command. The command type is read from "t".
     */
    public static Object executeCommand(Object[] command, ScriptContext ctx)
    {
        // The command family. Every branch below compares it exactly, except the cache branch,
        // which only checks the prefix.
        String pt = ArrayOps.param(command, "t");

        // Any type starting with "ca" is a cache command. Only the exact "ca2" targets storeTwo,
        // and every other value, such as "ca" or "ca1", targets storeOne.
        if (pt.startsWith("ca")) // cache
        {
            Object[] db;
            if ("ca2".equals(ArrayOps.param(command, "t")))
                db = ScriptCommand.storeTwo;
            else
                db = storeOne;

            runCacheCommand(db, command, ctx);
        }
        else if ("com".equals(pt))
        {
            // The text collected in outputBuffer is converted to UTF-8 and moved into
            // pendingBytes, and the buffer is emptied so the next request starts clean. When
            // nothing is buffered, pendingBytes stays as it was.
            String cmd = ArrayOps.param(command, "p1");
            StringBuffer sb = outputBuffer;
            if ((sb != null) && (sb.length() > 0))
            {
                pendingBytes = toUtf8(sb.toString());
                sb.setLength(0);
            }

            // data may be null when nothing was buffered. fetchBytes then sends no body, so
            // openConnection never switches to POST and the request is a GET.
            byte[] data = pendingBytes;
            try
            {
                if ("send".equals(cmd) || "rsend".equals(cmd))
                {
                    String url = argOrVar(command, 1, ctx);
                    String url3 = null;
                    if (hasArg(command, 2))
                        url3 = argOrVar(command, 2, ctx);

                    // "rsend" pops the current screen after the response arrives, so the reply
                    // replaces that screen instead of stacking above it. Plain "send" keeps it.
                    boolean reuse = cmd.charAt(0) == 'r';
                    // postBytes goes through fetchBytes without skipCache, so the response is also
                    // stored in the byte cache under this url.
                    byte[] response = postBytes(url, data);

                    if (reuse)
                        ArrayOps.popScreen();

                    // A failed reply drops the screen it pushed and shows the current one again.
                    int depth = ArrayOps.screenCount();
                    // The response is parsed into a fresh context. When url3 is given, that screen
                    // is also loaded into the same context before its script runs.
                    ScriptContext reply = ArrayOps.newContext();
                    try
                    {
                        ArrayOps.parseInto(response, reply);
                        if (url3 != null)
                        {
                            ArrayOps.loadScreen(url3, false,
                                reply);
                        }
                        reply.runScript("");
                    }
                    catch (RuntimeException aEx)
                    {
                        ArrayOps.abandonScreens(depth);
                        throw aEx;
                    }
                    // finishScreen is reached only after parsing and the script succeed. Any
                    // RuntimeException has already unwound the pushed screens in the catch above.
                    ArrayOps.finishScreen();
                }
                else
                {
                    // This is thrown inside the try, so the finally block still clears
                    // pendingBytes. Only IOExceptions are converted to kind 2.
                    throw new ScriptCommand(3, "Unknown command " + cmd);
                }
            }
            catch (IOException aIOe)
            {
                throw new ScriptCommand(2, aIOe);
            }
            finally
            {
                // Cleared whatever the outcome, so bytes posted by one send are never reused by a
                // later one.
                pendingBytes = null;
            }
        }
        else if ("if".equals(pt))
        // url1/var1 first value, url2/var2 second value,
        // p2 script on true, p3 script on false
        {
            // Argument 1 is read before the sub-command is looked at, so every "if" variant needs
            // url1 or var1. Without it, argOrVar throws kind 3.
            String val1 = argOrVar(command, 1, ctx);
            String cmd = ArrayOps.param(command, "p1");

            String url2 = null;
            boolean to_true = false;
            String screen = null;

            if ("isOffline".equals(cmd))
            {
                // "p2" is chosen when the name is found in the byte cache, either record store or
                // the jar. The network is not consulted.
                screen = isAvailable(val1) ? "p2" : "p3";
            }
            else if ("isInt".equals(cmd))
            {
                to_true = true;
                try
                {
                    // parseInt accepts an optional leading minus and decimal digits only. "12" and
                    // "-3" choose p2, while "1.5" and "" choose p3.
                    Integer.parseInt(val1);
                }
                catch (NumberFormatException exx)
                {
                    to_true = false;
                }
                catch (Exception exx)
                {
                }
                screen = to_true ? "p2" : "p3";
            }
            else if ("isInJar".equals(cmd))
            {
                // Only the jar is checked, through the resource lookup in isInJar.
                to_true = isAvailableAt(val1, false);
                screen = to_true ? "p2" : "p3";
            }
            else if ("isInRMS".equals(cmd))
            {
                // Only the two record stores are checked, storeOne first.
                to_true = isAvailableAt(val1, true);
                screen = to_true ? "p2" : "p3";
            }
            else if ("node-exists".equals(cmd))
            {
                to_true = ctx.hasNode(val1);
                screen = to_true ? "p2" : "p3";
            }
            else
            {
                // A second operand is read only for the two-value comparisons, so the single-value
                // tests above work without argument 2.
                url2 = argOrVar(command, 2, ctx);

                if ("eq".equals(cmd))
                {
                    screen = val1.equals(url2) ? "p2" : "p3";
                }
                else if ("begins".equals(cmd))
                {
                    screen = val1.startsWith(url2) ? "p2" : "p3";
                }
                else if ("contains".equals(cmd))
                {
                    // Both sides are upper-cased, so the test ignores case: "Hello" contains "ELL"
                    // and chooses p2.
                    screen = val1.toUpperCase().indexOf(url2.toUpperCase())
                        != -1 ? "p2" : "p3";
                }
                else if ("isInstalled".equals(cmd))
                {
                    try
                    {
                        // A RuntimeException from the suite lookup is reported as kind 3 with the
                        // original as cause.
                        screen = SuiteManager.isInstalled(val1, url2) ? "p2"
                            : "p3";
                    }
                    catch (RuntimeException e)
                    {
                        throw new ScriptCommand(3, "Invalid parameters",
                            e);
                    }
                }
                else
                {
                    // p4 is handed to scaleOperand for both operands of the numeric comparison. It
                    // defaults to 0 and must be numeric when present.
                    String p4 = ArrayOps.param(command, "p4");
                    int p4i = 0;
                    try
                    {
                        p4i = (p4 == null) ? 0 : Integer.parseInt(p4);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ScriptCommand(3, "p4 not numeric",
                            e);
                    }
                    // The remaining comparisons need a three-character command. Only the first
                    // character is inspected: 'n' selects a numeric comparison and anything else a
                    // string comparison. A command of any other length leaves screen null.
                    if (cmd.length() == 3)
                    {
                        if (cmd.charAt(0) == 'n')
                        {
                            if ("".equals(val1) || "".equals(url2))
                            {
                                // If either operand is empty, p2 is chosen only when val1 is
                                // empty. For example, val1 "" with url2 "5" chooses p2, while val1
                                // "3" with url2 "" chooses p3.
                                screen = "".equals(val1) ? "p2" : "p3";
                            }
                            else
                            {
                                try
                                {
                                    // The first call evaluates url2. The second replaces nval with
                                    // 0 when val1 is strictly smaller and with 1 otherwise. So "3"
                                    // against "5" chooses p2, and "5" against "5" or "7" against
                                    // "5" chooses p3.
                                    long nval = ArrayOps.numberValue(ArrayOps.
                                        scaleOperand(
                                        url2, p4i), ctx);
                                    nval = ArrayOps.numberValue(ArrayOps.
                                        scaleOperand(val1,
                                        p4i), ctx) < nval ? 0 : 1;
                                    screen = nval == 0 ? "p2" : "p3";
                                }
                                catch (RuntimeException e)
                                {
                                    throw new ScriptCommand(3,
                                        "Invalid value", e);
                                }
                            }
                        }
                        else
                        {
                            // String.compareTo orders by character code, so "abc" against "abd"
                            // chooses p2 and equal strings choose p3.
                            screen = (val1.compareTo(url2) < 0) ? "p2" : "p3";
                        }
                    }
                }
            }

            // Reached only when no branch matched the sub-command.
            if (screen == null)
            {
                throw new ScriptCommand(3, "Unknown command " + cmd);
            }

            // run the script named by "p2" or "p3"
            ctx.runScript(ArrayOps.param(command, screen));
        }
        else if ("lst".equals(pt))
        {
            // Each remaining family is handled by its own method and returns null, except "mai",
            // whose handler can return an Effect.
            runListCommand(command, ctx);
        }
        else if ("mai".equals(pt))
        {
            return runMainCommand(command, ctx);
        }
        else if ("mat".equals(pt))
        {
            // p2 is the source value, p3 the number of decimals (0 when absent) and p1 the
            // destination variable. formatDecimal yields "" when evaluation fails, so a bad source
            // clears the destination instead of throwing.
            String src1 = ArrayOps.param(command, "p2");
            int dec1 = 0;
            if (ArrayOps.hasParam(command, "p3"))
                dec1 = Integer.parseInt(ArrayOps.param(command, "p3"));

            String destination = ArrayOps.param(command, "p1");
            String result = formatDecimal(src1, dec1, ctx);

            ctx.setVar(destination, result);
        }
        else if ("pie".equals(pt))
        {
            runPieCommand(command, ctx);
        }
        else if ("msm".equals(pt)) // MIDlet suite management
        {
            String cmd = ArrayOps.param(command, "p1");
            if ("launch".equals(cmd)) // Launch MIDlet
            {
                // Argument 1 is the MIDlet name or id. The optional argument 2 is an instance
                // number that defaults to 1, and a non-numeric value is reported as kind 3.
                String id = argOrVar(command, 1, ctx);

                String instance = null;
                int instanceId = 1;
                try
                {
                    instance = optionalArg(command, 2, ctx);
                    if (instance != null)
                        instanceId = Integer.parseInt(instance);
                }
                catch (NumberFormatException e)
                {
                    throw new ScriptCommand(3, "Invalid parameter", e);
                }

                if (id != null)
                    SuiteManager.launch(id, instanceId);
            }
            else if ("launchID".equals(cmd)) // Launch MIDlet using ID
            {
                String id = argOrVar(command, 1, ctx);
                String instance = optionalArg(command, 2, ctx);

                if (id != null)
                {
                    try
                    {
                        if (instance == null)
                        {
                            // The id must be numeric. A NumberFormatException from either parse
                            // becomes kind 3.
                            SuiteManager.launchById(Integer.parseInt(id), 1);
                        }
                        else
                        {
                            SuiteManager.launchById(Integer.parseInt(id),
                                Integer.parseInt(instance));
                        }
                    }
                    catch (NumberFormatException e)
                    {
                        throw new ScriptCommand(3, "Invalid parameter",
                            e);
                    }
                }
            }
            else if ("find".equals(cmd)) // Find MIDlet suite
            {
                String left = argOrVar(command, 1, ctx);

                if (left != null)
                {
                    // The variable named by argument 1 receives the result of findSuite as a
                    // decimal string. Arguments 2 and 3 are required, and 4 and 5 are passed as
                    // null when absent.
                    ctx.setVar(left, Integer.toString(SuiteManager.findSuite(
                        argOrVar(
                        command, 2, ctx),
                        argOrVar(
                        command, 3, ctx),
                        optionalArg(
                        command, 4, ctx),
                        optionalArg(
                        command, 5, ctx))));
                }
            }
            else if ("delete".equals(cmd)) // Delete MIDlet
            {
                String suiteId = argOrVar(command, 1, ctx);
                String answerVar = optionalArg(command, 2, ctx);

                if (suiteId != null)
                {
                    // The SuiteManager fills in the answer
                    StringBuffer sb = new StringBuffer();

                    // deleteSuite writes its answer into sb. The answer is copied into a variable
                    // only when argument 2 names one.
                    SuiteManager.deleteSuite(suiteId, sb);

                    if (answerVar != null)
                        ctx.setVar(answerVar, sb.toString());
                }
            }
            else if ("install".equals(cmd)) // Install MIDlet
            {
                // Argument 1 is required. The three optional arguments are passed as null when
                // absent.
                SuiteManager.install(argOrVar(command, 1, ctx),
                    optionalArg(
                    command, 2, ctx),
                    optionalArg(
                    command, 3, ctx),
                    optionalArg(
                    command, 4, ctx));
            }
            else if ("install_command".equals(cmd))
            {
                SuiteManager.installCommand(argOrVar(
                    command, 1, ctx));
            }
            else if ("runs".equals(cmd))
            {
                String left = argOrVar(command, 1, ctx);

                // Same argument layout as "find": the count is stored as text in the variable
                // named by argument 1.
                ctx.setVar(left,
                    Integer.toString(SuiteManager.countRuns(argOrVar(
                    command, 2, ctx), argOrVar(
                    command, 3,
                    ctx), optionalArg(command, 4, ctx),
                    optionalArg(
                    command, 5, ctx))));
            }
            else if ("property".equals(cmd))
            {
                String left = argOrVar(command, 1, ctx);
                ctx.
                    setVar(left, SuiteManager.getProperty(argOrVar(
                    command, 2, ctx),
                    argOrVar(command, 3, ctx)));
            }
        }
        else if ("sp".equals(pt)) // phone store
        {
            // Every exception in the phone-store branch is caught and dropped, so a failing
            // command leaves the variables as they were and the script carries on.
            try
            {
                String w = ArrayOps.param(command, "p1");
                if (w.equals("price"))
                {
                    // price: argument 1 is the numeric rank, and the optional arguments 2 and 3
                    // set the displayed text and the value for that rank.
                    String rank = argOrVar(command, 1, ctx);
                    int iRank = Integer.parseInt(rank);
                    String price = optionalArg(command, 2, ctx);
                    String mode = optionalArg(command, 3, ctx);
                    if (price != null)
                        PhoneStore.setPriceText(iRank, price);
                    if (mode != null)
                        PhoneStore.setPriceValue(iRank, mode);
                }
                else if (w.equals("mode"))
                {
                    String price = argOrVar(command, 1, ctx);
                    String rank = argOrVar(command, 2, ctx);
                    // The variable named by argument 2 receives the mode found for argument 1.
                    ctx.setVar(rank, PhoneStore.modeOf(price));
                }
                else if (w.equals("ps"))
                {
                    String mode = argOrVar(command, 1, ctx);
                    int rank = Integer.parseInt(mode);
                    String oldSuite = argOrVar(command, 2, ctx);
                    String op = optionalArg(command, 3, ctx);
                    SuiteManager.setPersistence(rank, oldSuite, op);
                }
                else if (w.equals("save"))
                {
                    String rank = argOrVar(command, 1, ctx);
                    String ts = optionalArg(command, 2, ctx);
                    // The flag is true when argument 2 is absent or is exactly "true". Any other
                    // text gives false.
                    boolean b = ts == null || "true".equals(ts);

                    // The variable named by argument 1 must hold an Integer. Any other value fails
                    // the cast and, like other errors here, is ignored.
                    PhoneStore.saveMessage((Integer) ctx.getVar(rank), b);
                    refreshMessages(); // Update variable tree
                }
                else if (w.equals("write_cache"))
                {
                    SuiteManager.writeCache();
                }
                else if (w.equals("deleteMsg"))
                {
                    String left = argOrVar(command, 1, ctx);

                    if (left != null)
                        SuiteManager.deleteMessage(left);
                }
                else if (w.equals("notnew"))
                {
                    String key = argOrVar(command, 1, ctx);

                    if (key != null)
                    {
                        SuiteManager.markOld(key);
                        // One leading character and three trailing characters are dropped, then
                        // "new" is appended. For example, "#12.old" becomes "12.new", and that
                        // property is set to "false".
                        key = key.substring(1, key.length() - 3) + "new";
                        putProperty(key, "false");
                    }
                }
            }
            catch (Exception e)
            {
            }
        }
        else if ("mma".equals(pt))
        {
            runMediaCommand(command, ctx);
        }
        else if ("mmav".equals(pt))
        {
            runVideoCommand(command, ctx);
        }
        else if ("wma".equals(pt))
        {
            runSmsCommand(command, ctx);
        }
        else if ("m20".equals(pt))
        {
            runTelCommand(command, ctx);
        }
        else if ("sched".equals(pt))
        {
            runScheduleCommand(command, ctx);
        }
        else if ("stat".equals(pt)) // adds to stat storage or sends it
        {
            runStatCommand(command, ctx);
        }
        else if ("str".equals(pt))
        {
            runStringCommand(command, ctx);
        }
        else if ("ui".equals(pt))
        {
            runItemCommand(command, ctx);
        }
        else if ("jad".equals(pt))
        {
            runJadCommand(command, ctx);
        }
        // Unknown types fall through to here, so they are ignored rather than reported.
        return null;
    }

    /**
     * Registers a scheduled script action.
     */
    private static void runScheduleCommand(Object[] command, ScriptContext ctx)
    {
        try
        {
            // Argument 1 is the script, 2 the delay and 3 the period, both parsed as int. The
            // optional argument 4 is a flags value stored on the action.
            String script = argOrVar(command, 1, ctx);
            int delay = Integer.parseInt(argOrVar(command, 2, ctx));
            int period = Integer.parseInt(argOrVar(command, 3, ctx));

            int flags = 0;
            if (hasArg(command, 4))
            {
                flags = Integer.parseInt(argOrVar(command, 4, ctx));
            }

            ScheduledAction sa = new ScheduledAction(ctx, script);
            sa.setInterval(delay, period);
            sa.flags = flags;
            Scheduler.add(sa);
            return;
        }
        catch (Exception e)
        {
            // Any failure, including a missing argument or a non-numeric value, becomes kind 1
            // with a fixed message, and the original cause is not attached.
            throw new ScriptCommand(1, "unable to parse schedule-action");
        }
    }

    /**
     * Execute a JAD command. Errors are ignored.
     */
    private static void runJadCommand(Object[] command, ScriptContext ctx)
    {
        // Only "get" is supported. The exception thrown for other sub-commands is caught by this
        // method's own handler, so unknown JAD commands do nothing.
        String cmd = ArrayOps.param(command, "p1");

        try
        {
            if ("get".equals(cmd))
            {
                // Get property
                String url1 = argOrVar(command, 1, ctx);

                // Use default or override
                String defaultValue = "";
                if (hasArg(command, 2))
                    defaultValue = argOrVar(command, 2, ctx);

                String sval = null;
                // getAppProperty returns null for a missing attribute. The default is then
                // argument 2, or "" when it is absent, and the result goes into the variable named
                // by p2.
                if ((sval = ArrayOps.midlet.getAppProperty(url1))
                    == null)
                    sval = defaultValue;

                String p2 = ArrayOps.param(command, "p2");
                ctx.setVar(p2, sval);
                return;
            }
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Runs a cache command on the given store.
     */
    private static void runCacheCommand(Object[] store, Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");
        if (cmd.equals("copy"))
        {
            // copy: the file named by argument 1 is loaded with loadFile and written into the
            // store under the name given by argument 2.
            String src = argOrVar(command, 1, ctx);
            ArrayOps.writeRecord(store, argOrVar(command, 2, ctx),
                ArrayOps.loadFile(src, true), null);
            return;
        }
        if (cmd.equals("store"))
        {
            // store: the buffered output becomes a record named by argument 1. The buffer is
            // emptied even when the write fails.
            StringBuffer sb = outputBuffer;
            try
            {
                ArrayOps.writeRecord(store, argOrVar(command, 1, ctx),
                    ArrayOps.textBytes(sb.toString()), null);
            }
            finally
            {
                sb.setLength(0);
            }
            return;
        }
        if ("batch".equals(cmd))
        {
            DataInputStream dis = null;
            try
            {
                // The loader is reset and the pending records are dropped before the batch, so no
                // earlier leftovers get written with it.
                ResourceLoader.reset();
                ArrayOps.pendingRecords(store).clear();
                dis = openDataStream(argOrVar(command, 1, ctx),
                    "*update_amount");
                // The stream holds an int count, then for each entry a UTF name followed by a
                // length-prefixed byte block read by readRecord.
                int count = dis.readInt();
                for (int i = 0; i < count; i++)
                {
                    String name = dis.readUTF();
                    byte[] data = readRecord(dis);
                    if ("/midc.properties.txt".equals(name))
                    {
                        // This entry also reloads the properties, and the cached copy in
                        // loadedProperties is reset. The record is still stored like any other.
                        ArrayOps.loadProperties(data);
                        ArrayOps.loadedProperties = null;
                    }
                    // Records are held in memory until their total passes bankFolderSize, and then
                    // all of them are written in one open and close of the record store. With a
                    // limit of 35840 and records of 20000 bytes, the second record brings the
                    // total to 40000 and both are flushed. The third waits for the final flush.
                    int pending = ArrayOps.pendingSize(store);
                    int total = pending + data.length;
                    ArrayOps.setPendingSize(store, total);
                    ArrayOps.pendingRecords(store).put(name, data);
                    // Write the pending records once the bank folder is full
                    if (total > ArrayOps.bankFolderSize)
                    {
                        Enumeration names = ArrayOps.pendingRecords(store).keys();
                        Object[] recordStore = ArrayOps.openRecordStore(ArrayOps.recordStoreName(store));
                        while (names.hasMoreElements())
                        {
                            String key = (String) names.nextElement();
                            ArrayOps.writeRecord(store, key,
                                (byte[]) ArrayOps.pendingRecords(store).get(key), recordStore);
                        }
                        ArrayOps.closeRecordStore(recordStore);
                        ArrayOps.pendingRecords(store).clear();
                        ArrayOps.setPendingSize(store, 0);
                    }
                    // Yields after each entry so that other threads, such as the UI, can run
                    // during a long batch.
                    Thread.yield();
                }
                try
                {
                    dis.close();
                }
                catch (Exception e)
                {
                }
                // The final flush writes whatever stayed below the threshold, then saveIndex
                // records the store's index.
                Enumeration names = ArrayOps.pendingRecords(store).keys();
                Object[] recordStore = ArrayOps.openRecordStore(ArrayOps.recordStoreName(store));
                while (names.hasMoreElements())
                {
                    String key = (String) names.nextElement();
                    ArrayOps.writeRecord(store, key,
                        (byte[]) ArrayOps.pendingRecords(store).get(key), recordStore);
                }
                ArrayOps.closeRecordStore(recordStore);
                ArrayOps.pendingRecords(store).clear();
                ArrayOps.setPendingSize(store, 0);
                ArrayOps.saveIndex(store);
                return;
            }
            catch (IOException e)
            {
                throw new ScriptCommand(2, e);
            }
            finally
            {
                // A failed batch closes its stream, and with it the connection, too.
                ArrayOps.closeQuietly(dis);
            }
        }
        if ("clear".equals(cmd))
        {
            ArrayOps.clearStore(store);
            return;
        }
        if ("del".equals(cmd))
        {
            ArrayOps.deleteFile(store, argOrVar(command, 1, ctx));
            return;
        }
        if ("delBeg".equals(cmd))
        {
            ArrayOps.deleteFilesStartingWith(store, argOrVar(command, 1, ctx));
            return;
        }
        // Reached only when no cache sub-command matched.
        throw new ScriptCommand(3, "Unknown command " + cmd);
    }

    /**
     * Reads a length-prefixed record, growing the buffer only as data arrives.
     */
    private static byte[] readRecord(DataInputStream dis) throws IOException
    {
        // A negative length is rejected. The buffer starts at min(length, 4096) and only grows
        // with bytes actually read, so a large declared length does not allocate memory up front.
        // If the stream ends early, EOFException is thrown. For example, a length of 10000 is read
        // in chunks of at most 4096 bytes, such as 4096, 4096 and 1808.
        int length = dis.readInt();
        if (length < 0)
            throw new IOException("Invalid record length " + length);
        byte[] buf = new byte[4096];
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
        while (length > 0)
        {
            int n = dis.read(buf, 0, Math.min(length, buf.length));
            if (n < 0)
                throw new EOFException();
            out.write(buf, 0, n);
            length -= n;
        }
        return out.toByteArray();
    }

    /**
     * The request body for the next "com send". It is filled from outputBuffer and always reset to
     * null once that command ends.
     */
    private static byte[] pendingBytes;

    /**
     * Collects the XML written by the wrap commands. The first "pie" command creates it, and other
     * commands append to or drain it after that.
     */
    private static StringBuffer outputBuffer;

    static Object[] pendingArgs;
    private static ScriptCommand smsHandler;
    private static ScriptCommand telHandler;

    /**
     * Created lazily by cacheBytes. cacheSize is the running byte total that hasRoomFor compares
     * against ArrayOps.cacheLimit.
     */
    private static Hashtable byteCache = null;
    private static int cacheSize = 0;
    /**
     * Both are opened by init and set back to null by closeStores. Every lookup tries storeOne
     * first.
     */
    private static Object[] storeOne;
    private static Object[] storeTwo;
    /**
     * Built by init as width*height*colors followed by "c" or "nc", and sent with each request as
     * the Screen header.
     */
    private static String screenSize;

    /**
     * Convert a String containing UCS-2-encoded characters to a UTF-8-encoded byte array.
     */
    private static byte[] toUtf8(String str)
    {
        // Each UTF-16 char, or surrogate pair, is written as 1 to 4 UTF-8 bytes depending on its
        // code point.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int len = str.length();
        for (int i = 0; i < len; i++)
        {
            int uc = str.charAt(i);

            // unpack surrogates
            if (uc >= 0xD800 && uc <= 0xDBFF)
            {
                try
                {
                    i++;
                    // Subtraction binds tighter than the shift, so this is ((hi - 0xD800) << 10) +
                    // (lo - 0xDC00) + 0x10000. For example, D83D DE00 gives 0xF400 + 0x200 +
                    // 0x10000 = 0x1F600. At the end of the string, the index exception is
                    // swallowed and the lone high surrogate is written as a three-byte sequence.
                    uc = (uc - 0xD800 << 10) + (str.charAt(i) - 0xDC00) + 0x10000;
                }
                catch (IndexOutOfBoundsException e)
                {
                }
            }

            // encode to utf-8
            if (uc < 0x80)
                baos.write(uc);
            else if (uc < 0x800)
            {
                baos.write(0xC0 | (uc >> 6));
                baos.write(0x80 | (uc & 0x3F));
            }
            else if (uc < 0x10000)
            {
                baos.write(0xE0 | (uc >> 12));
                baos.write(0x80 | ((uc >> 6) & 0x3F));
                baos.write(0x80 | (uc & 0x3F));
            }
            else
            {
                baos.write(0xF0 | (uc >> 18));
                baos.write(0x80 | ((uc >> 12) & 0x3F));
                baos.write(0x80 | ((uc >> 6) & 0x3F));
                baos.write(0x80 | (uc & 0x3F));
            }
        }

        return baos.toByteArray();
    }

    /**
     * Returns the argument with the given number, or null if it is absent.
     */
    private static String optionalArg(Object[] command, int u, ScriptContext ctx)
    {
        // Unlike argOrVar, an absent argument gives null instead of throwing. A present var
        // argument still resolves through ctx.getText.
        if (!hasArg(command, u))
            return null;
        return argOrVar(command, u, ctx);
    }

    private static void runListCommand(Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");
        // Argument 1 names the variable holding the list. If its value is not a list node, kind 5
        // is thrown before any sub-command runs.
        String name = argOrVar(command, 1, ctx);
        Object[] lst = (Object[]) ctx.getVar(name);

        if (!ArrayOps.isList(lst))
            throw new ScriptCommand(5, "Variable " + name +
                " is not list");

        if ("add".equals(cmd))
        {
            // add: argument 2 is the text, 3 the value and the optional 4 the source. p2 gives the
            // position, which defaults to 0. The list is reindexed after the insert.
            String text = argOrVar(command, 2, ctx);
            String value = argOrVar(command, 3, ctx);
            String src = hasArg(command, 4) ? argOrVar(
                command, 4, ctx) :
                null;

            int pos = 0;

            if (ArrayOps.param(command, "p2") != null)
            {
                pos = Integer.parseInt(ArrayOps.param(command, "p2"));
            }

            ArrayOps.addItem(lst, text, value, src, pos);
            ArrayOps.reindex(lst);
        }
        else if ("wrap".equals(cmd))
        {
            StringBuffer sb = outputBuffer;

            // The result looks like <data form="..."><l n="name" pre="..." count="..."> followed
            // by one <v te="..." src="..." va="..."/> per item and </l></data>. The item
            // attributes are escaped, but the list name and pre are not.
            sb.append("<data form=\"")
                .append(ArrayOps.attributeOf("form"))
                .append("\">")
                .append("<l n=\"").append(name)
                .append("\" pre=\"").append(ArrayOps.preName(lst))
                .append("\" count=\"")
                .append(ArrayOps.totalCount(lst)).append("\">");

            for (int i = 0, len = ArrayOps.size(lst); i < len;
                i++)
            {
                sb.append("<v te=\"");
                appendEscaped(sb, ArrayOps.textAt(lst, i));

                String src = ArrayOps.srcAt(lst, i);
                if (src != null)
                {
                    sb.append("\" src=\"");
                    appendEscaped(sb, src);
                }

                // An item without a value is written with an empty one, as lst get reads it.
                String va = ArrayOps.valueAt(lst, i);
                sb.append("\" va=\"");
                appendEscaped(sb,
                    va == null ? "" : va).append("\"/>");
            }

            sb.append("</l></data>");
        }
        else if (cmd.startsWith("mod") || cmd.startsWith("smod"))
        {
            // The leading 's' only flips the walking order. "mod..." makes iterateList visit
            // items from the last one (fromEnd), and "smod..." visits them from
            // the first. The letters after "mod" are options: 'a' visits every item instead of
            // only the selected ones, and 'd' removes each visited item after its script ran.
            // Other letters are ignored. Example: "smodad" visits all items from the first and
            // deletes each.
            boolean fromEnd = true;
            if (cmd.charAt(0) == 's')
            {
                cmd = cmd.substring(1);
                fromEnd = false;
            }

            // After any leading 's' has been removed, the options are what follows "mod". Plain
            // "mod" has no options, so it visits only the selected items, starting from the last.
            String options = cmd.substring(3);
            boolean deleteAfter = false;
            boolean all = false;

            for (int i = 0, len = options.length(); i < len;
                i++)
            {
                char c = options.charAt(i);
                switch (c)
                {
                case 'a':
                    all = true;
                    break;
                case 'd':
                    deleteAfter = true;
                    break;
                }
            }
            iterateList(lst, deleteAfter, all, fromEnd,
                command,
                ctx);
        }
        else if (cmd.equals("del"))
        {
            // del: argument 2 is the key of the item to remove.
            String key = argOrVar(command, 2, ctx);
            ArrayOps.removeItem(lst, key);
        }
        else if ("size".equals(cmd))
        {
            int len = ArrayOps.size(lst);
            String value = Integer.toString(len);
            // The variable named by argument 2 receives the item count as text.
            ctx.setVar(argOrVar(command, 2, ctx), value);
        }
        else if ("get".equals(cmd))
        {
            // get: argument 2 is the index. A missing value or source becomes "" before storing,
            // and each output is written only if arguments 3, 4 or 5 name a variable.
            int index = Integer.parseInt(argOrVar(command, 2,
                ctx));

            String text = ArrayOps.textAt(lst, index);
            String value = ArrayOps.valueAt(lst, index);
            String src = ArrayOps.srcAt(lst, index);
            if (value == null)
                value = "";
            if (src == null)
                src = "";

            if (hasArg(command, 3))
            {
                ctx.setVar(argOrVar(command, 3, ctx), text);
            }

            if (hasArg(command, 4))
            {
                ctx.setVar(argOrVar(command, 4, ctx), value);
            }

            if (hasArg(command, 5))
            {
                ctx.setVar(argOrVar(command, 5, ctx), src);
            }
        }
        else
        {
            // Reached only when no list sub-command matched.
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
    }

    /**
     * Runs the script in "p2" for the selected (or all) list items,
     * exposing value, text and source in the variables named by p3, p4 and p5.
     */
    private static void iterateList(Object[] list, boolean deleteAfter, boolean all, boolean fromEnd,
        Object[] command, ScriptContext ctx)
    {
        String valueVar = ArrayOps.param(command, "p3");
        String textVar = ArrayOps.param(command, "p4");
        String srcVar = ArrayOps.param(command, "p5");
        String script = ArrayOps.param(command, "p2");
        // The selection flags are read once before the loop. In "all" mode the array is null and
        // is never indexed.
        boolean[] selected = all ? null : ArrayOps.selectedFlags(list);
        int len = ArrayOps.size(list);
        for (int i = 0; i < len; i++)
        {
            int idx;
            // Walking from the end means a removal never shifts an index still to be visited. For
            // example, with 3 items the order is 2, 1, 0.
            if (fromEnd)
                idx = len - i - 1;
            else
                idx = i;

            if (all || selected[idx])
            {
                if (valueVar != null)
                    ctx.setVar(valueVar, ArrayOps.valueAt(list, idx));
                if (textVar != null)
                    ctx.setVar(textVar, ArrayOps.textAt(list, idx));
                if (srcVar != null)
                    ctx.setVar(srcVar, ArrayOps.srcAt(list, idx));
                ctx.runScript(script);
                if (deleteAfter)
                {
                    // When walking from the start, the item after a removed one moves down into
                    // idx. So i and len are reduced and that item is visited on the next pass
                    // instead of being skipped.
                    ArrayOps.removeAt(list, idx);
                    if (!fromEnd)
                    {
                        i--;
                        len--;
                    }
                }
            }
        }
    }

    /**
     * Escapes a string (ie replaces &lt; etc with their xml-equivalents)
     */
    private static StringBuffer appendEscaped(StringBuffer target, String str)
    {
        // Covers the characters that would break a double-quoted or single-quoted attribute or
        // start a tag. '>' and all other characters are copied as they are. The target is returned
        // so calls can be chained.
        for (int i = 0; i < str.length(); i++)
        {
            char c = str.charAt(i);
            switch (c)
            {
            case '"':
                target.append("&quot;");
                break;
            case '&':
                target.append("&amp;");
                break;
            case '\'':
                target.append("&apos;");
                break;
            case '<':
                target.append("&lt;");
                break;
            default:
                target.append(c);
                break;
            }
        }
        return target;
    }

    /**
     * Creates, configures and schedules a visual effect on the node named by argument 1.
     */
    private static Object runEffectCommand(Object[] command, int kind, boolean entering,
        ScriptContext ctx)
    {
        // The node is the variable named by argument 1. p2 gives the duration (default 1000), p3
        // the step count (default 20) and p4 the delay (default 0).
        Object[] node = (Object[]) ctx.getVar(argOrVar(command, 1, ctx));
        String type = ArrayOps.paramOr(command, "type", "");
        int duration = ArrayOps.intParam(command, "p2", 1000);
        int steps = ArrayOps.intParam(command, "p3", 20);
        int delay = ArrayOps.optionalIntParam(command, "p4", 0);
        // Base bit 16 marks an entering effect and 32 a leaving one. Each letter in "type" adds
        // its own bit, so "ul" on an entering effect gives 16 | 1 | 4 = 21.
        int flags = entering ? 16 : 32;
        if (type.indexOf('u') != -1)
            flags |= 1;
        if (type.indexOf('d') != -1)
            flags |= 2;
        if (type.indexOf('l') != -1)
            flags |= 4;
        if (type.indexOf('r') != -1)
            flags |= 8;
        if (type.indexOf('f') != -1)
            flags |= 0x100;
        if (type.indexOf('b') != -1)
            flags |= 0x200;
        if (type.indexOf('a') != -1)
            flags |= 0x1000;

        Effect effect = null;
        // kind picks the effect class. A kind with no matching branch, such as the -2 passed for
        // "show", leaves effect null.
        if (kind == -1)
            effect = new HideEffect(node);
        else if (kind == 256)
            effect = new FadeEffect(flags, node);
        else if (kind == 512)
            effect = new ZoomEffect(flags, node);
        else if (kind == 768)
            effect = new SlideEffect(flags, node);
        else if (kind == 1024)
            effect = new BounceEffect(flags, node);
        else if (kind == 1280)
            effect = new PageEffect(flags, node);
        else if (kind == 1536)
            effect = new FoldEffect(0, flags | 0x200 | 0x1000, node);
        else if (kind == 1792)
            effect = new FoldEffect(0, flags, node);
        else if (kind == 2048)
            effect = new FoldEffect(1, flags, node);
        else if (kind == 2304)
            effect = new FoldEffect(2, flags, node);

        if (effect != null)
        {
            effect.setTiming(duration, steps);
            effect.setDelay(delay);
            String callback;
            // When a "callback" parameter is present, it is handed to the effect together with the
            // context.
            if ((callback = ArrayOps.param(command, "callback")) != null)
                effect.setCallback(ctx, callback);
        }
        // Called even when effect is null. In that case nothing is scheduled and null is returned.
        ArrayOps.setEffect(node, effect);
        if (effect != null)
            Scheduler.add(effect);
        return effect;
    }

    /**
     * Checks, adds, sends or clears the statistics records.
     */
    private static void runStatCommand(Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");
        // Statistics live in storeTwo, in at most 20 files named "/stat.xml0" to "/stat.xml19".
        Object[] store = storeTwo;
        if ("check".equals(cmd))
        {
            String target = ArrayOps.param(command, "p3");
            // check: nothing happens while the variable named by p3 already has text. Otherwise
            // the sizes of the existing stat files are subtracted from the budget in argument 1,
            // and "full" is stored once the budget is used up. For example, a budget of 10000 with
            // files of 4000 and 3000 leaves 3000 and does not set the variable.
            if (!"".equals(ctx.getText(target)))
                return;
            int remaining = Integer.parseInt(argOrVar(command, 1, ctx));
            for (int i = 0; i < 20; i++)
            {
                String file = "/stat.xml" + i;
                if (ArrayOps.hasFile(store, file))
                    remaining -= ArrayOps.fileSize(store, file);
            }
            if (remaining <= 0)
                ctx.setVar(target, "full");
            return;
        }
        if ("add".equals(cmd))
        {
            // An entry is the name from argument 1 followed by up to three ":key=value" pairs
            // taken from arguments 2/3, 4/5 and 6/7, and then ';'. For example, "start", "lvl",
            // "4" gives "start:lvl=4;". A present key requires its value argument.
            StringBuffer entry = new StringBuffer(argOrVar(command, 1, ctx));
            for (int i = 2; i < 8; i += 2)
            {
                if (hasArg(command, i))
                {
                    entry.append(':').append(argOrVar(command, i, ctx));
                    entry.append('=').append(argOrVar(command, i + 1, ctx));
                }
            }
            entry.append(';');
            int i = 0;
            // The entry is appended to the text of the first file that is missing or under 4000
            // bytes. A missing file starts as a new "stat" node. If all 20 files are full, the
            // entry is dropped.
            while (i < 20)
            {
                String file = "/stat.xml" + i;
                // Skip full records
                if (ArrayOps.hasFile(store, file) && ArrayOps.fileSize(store, file) >= 4000)
                {
                    i++;
                    continue;
                }
                Object[] node;
                if (ArrayOps.hasFile(store, file))
                    node = ArrayOps.parseStore(ArrayOps.readFile(store, file), null);
                else
                    node = ArrayOps.createNode("stat");
                ArrayOps.setText(node, ArrayOps.textOf(node) + entry);
                ArrayOps.writeRecord(store, file, ArrayOps.serialize(node), null);
                return;
            }
            return;
        }
        if ("send".equals(cmd))
        {
            // Files are posted from the highest number down, each as UTF-8 XML to the URL in
            // argument 1, and deleted only after a successful post. An I/O failure stops with kind
            // 2 and leaves that file and the lower-numbered ones in place.
            for (int i = 19; i >= 0; i--)
            {
                String file = "/stat.xml" + i;
                if (ArrayOps.hasFile(store, file))
                {
                    try
                    {
                        Object[] node = ArrayOps.parseStore(ArrayOps.readFile(store, file), null);
                        postBytes(argOrVar(command, 1, ctx),
                            ArrayOps.toXml(node).getBytes("utf-8"));
                    }
                    catch (IOException e)
                    {
                        throw new ScriptCommand(2, e);
                    }
                    ArrayOps.deleteFile(store, file);
                }
            }
            return;
        }
        if ("clear".equals(cmd))
        {
            for (int i = 19; i >= 0; i--)
            {
                String file = "/stat.xml" + i;
                if (ArrayOps.hasFile(store, file))
                    ArrayOps.deleteFile(store, file);
            }
            return;
        }
        throw new ScriptCommand(3, "Unknown stat command " + cmd);
    }

    private static Object runMainCommand(Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");
        if (cmd.equals("exit"))
        {
            ArrayOps.exitApp();
        }
        else if (cmd.equals("openPopup"))
        {
            // A popup named "soft1" or "soft2" is opened as a soft-key popup. An empty variable
            // name makes the command a no-op.
            String popup = ArrayOps.param(command, "n");
            String name = argOrVar(command, 1, ctx);
            String url1 = optionalArg(command, 2, ctx);
            String url2 = optionalArg(command, 3, ctx);

            boolean hasSoft = false;

            if ("soft1".equals(popup) || "soft2".equals(popup))
                hasSoft = true;

            if ("".equals(name))
                return null;

            Object[] node = (Object[]) ctx.getVar(name);
            // The peer of the popup variable must be its PopupMenu.
            PopupMenu menu = (PopupMenu) node[ArrayOps.PEER];

            // Up to two key bindings: key name, text and action
            int shift = 4;
            // The first binding uses arguments 4, 5 and 6 and the second uses 7, 8 and 9. The key
            // name is looked up in POPUP_KEYS, and its index receives the text and action. Absent
            // bindings and unknown key names are skipped.
            for (int binding = 0; binding < 2; shift += 3, binding++)
            {
                if (!hasArg(command, shift))
                    continue;

                String key = argOrVar(command, shift, ctx);
                for (int idx = 0; idx < ArrayOps.POPUP_KEYS.length; idx++)
                {
                    if (!key.equals(ArrayOps.POPUP_KEYS[idx]))
                        continue;

                    menu.setKey(idx, argOrVar(command, shift + 1, ctx),
                        argOrVar(command, shift + 2, ctx));
                }
            }
            ArrayOps.openPopup(name, url1, url2, hasSoft, ctx);
        }
        else if (cmd.equals("closePopup"))
        {
            ArrayOps.closePopup(ctx);
        }
        else if (cmd.equals("hide"))
        {
            // hide uses the dedicated kind -1. show passes -2, for which runEffectCommand creates
            // no effect and clears the node's effect.
            return runEffectCommand(command, -1, true,
                ctx);
        }
        else if (cmd.equals("show"))
        {
            return runEffectCommand(command, -2, false,
                ctx);
        }
        else if (cmd.equals("fadeIn"))
        {
            return runEffectCommand(command, 256, true, ctx);
        }
        else if (cmd.equals("fadeOut"))
        {
            return runEffectCommand(command, 256, false, ctx);
        }
        else if (cmd.equals("zoomIn"))
        {
            return runEffectCommand(command, 512, true, ctx);
        }
        else if (cmd.equals("zoomOut"))
        {
            return runEffectCommand(command, 512, false, ctx);
        }
        else if (cmd.equals("slideIn"))
        {
            return runEffectCommand(command, 768,
                true, ctx);
        }
        else if (cmd.equals("slideOut"))
        {
            return runEffectCommand(command, 768,
                false, ctx);
        }
        else if (cmd.equals("bounceIn"))
        {
            return runEffectCommand(command, 1024, true, ctx);
        }
        else if (cmd.equals("bounceOut"))
        {
            return runEffectCommand(command, 1024, false, ctx);
        }
        else if (cmd.equals("pageIn"))
        {
            return runEffectCommand(command, 1280, true, ctx);
        }
        else if (cmd.equals("pageOut"))
        {
            return runEffectCommand(command, 1280, false, ctx);
        }
        else if (cmd.equals("page3dIn"))
        {
            return runEffectCommand(command, 1536, true,
                ctx);
        }
        else if (cmd.equals("page3dOut"))
        {
            return runEffectCommand(command, 1536, false,
                ctx);
        }
        else if (cmd.equals("doorIn"))
        {
            return runEffectCommand(command, 1792, true, ctx);
        }
        else if (cmd.equals("doorOut"))
        {
            return runEffectCommand(command, 1792, false, ctx);
        }
        else if (cmd.equals("butterflyIn"))
        {
            return runEffectCommand(command,
                2048,
                true, ctx);
        }
        else if (cmd.equals("butterflyOut"))
        {
            return runEffectCommand(command,
                2048,
                false, ctx);
        }
        else if (cmd.equals("roofIn"))
        {
            return runEffectCommand(command,
                2304,
                true, ctx);
        }
        else if (cmd.equals("roofOut"))
        {
            return runEffectCommand(command,
                2304,
                false, ctx);
        }
        else if ("update".equals(cmd))
        {
            String url = argOrVar(command, 1, ctx);
            // The update runs on its own thread, so the script continues at once.
            if (url == null)
                throw new ScriptCommand(3, "update url missing.");
            new Thread(new UpdateTask(ctx, url)).start();
        }
        else if (cmd.equals("open") || "repl".equals(cmd))
        {
            // Argument 1 is the screen name, the optional 2 its URL, 3 a script (default "") and
            // the optional 4 post data. "open" pops no screens, and "repl" pops p2 screens, which
            // defaults to 1.
            String val = argOrVar(command, 1, ctx);
            String url = optionalArg(command, 2, ctx);
            String code = hasArg(command, 3) ? argOrVar(
                command, 3, ctx) :
                "";
            openScreenWithArgs(val, url, code,
                optionalArg(
                command, 4, ctx),
                cmd.equals(
                "open") ? 0 : ArrayOps.intParam(
                command, "p2", 1));
        }
        else if ("back".equals(cmd) || "start".equals(cmd))
        {
            // Do not pop the root screen
            if ((ArrayOps.screenCount() > 1))
            {
                // Checked before popping: when the current context is the same screen, its
                // listener is left as it is below.
                boolean shown = ArrayOps.isSameScreen(ArrayOps.currentContext());
                // "back" pops one screen and "start" pops down to the root. With 4 screens, back
                // leaves 3 and start leaves 1.
                while ((ArrayOps.screenCount() > 1))
                {
                    ArrayOps.popScreen();
                    if ("back".equals(cmd))
                        break;
                }
                ScriptContext ctx2 = ArrayOps.currentContext();
                // A returned-to context marked dirty runs its default script again before being
                // shown.
                if (ctx2.dirty)
                    ctx2.runScript("");

                if (!shown)
                    ((Displayable) ArrayOps.screen).setCommandListener(
                        newStateListener(ctx2));
                if (hasArg(command, 3))
                {
                    ScriptContext ctx3 = ArrayOps.currentContext();
                    // The script from argument 3 runs in the context now on top, and a var
                    // argument is also resolved there.
                    ctx3.runScript(hasArg(command, 3) ?
                        argOrVar(command, 3, ctx3) : "");
                }
                // With only the root screen left, this branch is skipped and the command does
                // nothing.
                ArrayOps.finishScreen();
                return null;
            }
        }
        else if (cmd.equals("pop"))
        {
            if (ArrayOps.screenCount() > 0)
            {
                ArrayOps.popScreen();
            }
        }
        else if ("bug".equals(cmd))
        {
        }
        else if (cmd.startsWith("wait"))
        {
            // The digits after "wait" are seconds, so "wait3" sleeps 3000 ms. A missing or
            // non-numeric suffix throws NumberFormatException to the caller.
            long val = Long.parseLong(cmd.substring(4)) * 1000L;
            try
            {
                Thread.sleep(val);
            }
            catch (InterruptedException aIe)
            {
            }
        }
        else if (cmd.startsWith("sleep"))
        {
            // Any command starting with "sleep" sleeps for the number of milliseconds given in
            // argument 1.
            long val = Long.parseLong(argOrVar(command, 1, ctx));
            try
            {
                Thread.sleep(val);
            }
            catch (InterruptedException aIe)
            {
            }
        }
        // Set disabled flag
        else if ("ws".equals(cmd))
        {
            // Only the exact text "disabled" sets the flag, and any other value clears it.
            ctx.disabled = "disabled".equals(argOrVar(command, 1,
                ctx));
        }
        else
        {
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
        return null;
    }

    static void openScreen(String screenName, String screenUrl)
    {
        // Opens without a script, post data or pops, like the "open" script command with only a
        // name and URL.
        openScreenWithArgs(screenName, screenUrl, "", null, 0);
    }

    private static void openScreenWithArgs(String name, String url, String script, String postData,
        int pops)
    {
        // An empty or null name does nothing, so no listener is replaced and no screen is popped.
        if (name == null || name.equals(""))
            return;

        ((Displayable) ArrayOps.screen).setCommandListener(newStateListener(
            null));
        // Remove screens
        for (int i = 0; i < pops && ArrayOps.screenCount() > 0; i++)
        {
            // At most pops screens are popped, and popping stops when the stack is empty. "open"
            // passes 0, and "repl" passes p2, which defaults to 1.
            ArrayOps.popScreen();
        }

        // A failed open drops the screens it pushed and shows the current one again.
        int depth = ArrayOps.screenCount();
        ScriptContext newState;
        try
        {
            // The new context is created before any loading. A RuntimeException from here until
            // the script finishes drops every screen pushed since depth was taken.
            newState = ArrayOps.createContext(name);

            if (url != null)
            {
                // With post data, the data is posted to url and the reply parsed into the
                // new state. Without it, the screen is loaded directly. Any failure of the post
                // becomes kind 2.
                if (postData == null)
                {
                    ArrayOps.loadScreen(url, false, newState);
                }
                else
                {
                    try
                    {
                        ArrayOps.parseInto(postBytes(url,
                            postData.getBytes("utf-8")), newState);
                    }
                    catch (Exception aEx)
                    {
                        throw new ScriptCommand(2, aEx);
                    }
                }
            }

            // Frees memory after loading and before the screen's script runs, and again after
            // __init__.
            System.gc();
            // The script runs before the screen is finished, and "__init__" runs only after
            // finishScreen.
            newState.runScript(script);
        }
        catch (RuntimeException aEx)
        {
            ArrayOps.abandonScreens(depth);
            throw aEx;
        }
        // When the new state asks for refresh and the current context is the same screen, the
        // listener that was set to null above is replaced by one bound to that context.
        ScriptContext ctx = ArrayOps.currentContext();
        if (newState.refresh && ArrayOps.isSameScreen(ctx))
        {
            ((Displayable) ArrayOps.screen).setCommandListener(newStateListener(
                ctx));
        }

        ArrayOps.finishScreen();
        newState.runScript("__init__");
        System.gc();
    }

    private static String formatDecimal(String aSrc, int count,
        ScriptContext ctx)
    {
        try
        {
            // The source is scaled by count and evaluated to a long, then the decimal point is
            // placed count digits from the right. For example, 12345 with 2 gives "123.45", 5 with
            // 3 gives "0.005" and -5 with 1 gives "-0.5", using ArrayOps.decimalPoint for the
            // point.
            long ret = ArrayOps.numberValue(ArrayOps.scaleOperand(aSrc, count),
                ctx);
            String amount = String.valueOf(ret);
            StringBuffer res = new StringBuffer(20);

            if (amount.charAt(0) == '-')
            {
                res.append('-');
                amount = amount.substring(1);
            }
            // With no integer digits left, a leading "0" and zero padding are added. For 5 with
            // count 3 that is two zeros before "5".
            if ((amount.length() - count) <= 0)
            {
                res.append('0').append(ArrayOps.decimalPoint);
                for (int i = 0, len = count - amount.length(); i < len;
                    i++)
                    res.append("0");
                res.append(amount);
            }
            else
            {
                if (count != 0)
                {
                    // Insert dot
                    res.append(amount.substring(0,
                        amount.length() - count)).append(ArrayOps.decimalPoint).append(
                        amount.
                        substring(amount.length() - count));
                }
                else
                    res.append(amount);
            }
            return res.toString();
        }
        catch (RuntimeException e)
        {
            // Any evaluation failure yields an empty string instead of an exception.
            return "";
        }
    }

    private static void runPieCommand(Object[] command, ScriptContext ctx)
    {
        // outputBuffer is created here on the first "pie" command. Other commands that write to it
        // expect this to have happened.
        if (outputBuffer == null)
            outputBuffer = new StringBuffer();

        String cmd = ArrayOps.param(command, "p1");

        if ("sel".equals(cmd))
        {
            // sel: clears the selection of the node named by argument 1 by selecting null, then
            // redraws the selection.
            Object[] obj = (Object[]) ctx.getVar(argOrVar(
                command,
                1, ctx));

            ArrayOps.select(obj, null);
            ArrayOps.showSelection(obj);
        }
        else if (cmd.equals("wrap"))
        {
            outputBuffer.append("<data>");
            // Every variable of the context is written in Hashtable enumeration order, which is
            // unspecified.
            Enumeration e = ctx.vars.keys();
            while (e.hasMoreElements())
                appendVariableXml((String) e.nextElement(), ctx);
            outputBuffer.append("</data>");
        }
        else if (cmd.equals("now"))
        {
            ctx.setVar(
                argOrVar(command, 1, ctx),
                String.valueOf(
                System.currentTimeMillis()));
        }
        else if (cmd.equals("multiwrap"))
        {
            // Start main tag, run the script, end main tag
            StringBuffer sb = outputBuffer;
            // The script in p2 runs between the opening and closing tags, so its own w2m or wrap
            // commands write inside this element. The form value is written without escaping.
            sb.append("<data form='")
                .append(ArrayOps.defaultForm).append("'>");
            ctx.runScript(ArrayOps.param(command, "p2"));
            sb.append("</data>");
        }
        else if (cmd.equals("w2m"))
        {
            // Writes one <v> element without a surrounding <data> element, for use inside
            // multiwrap.
            appendVariableXml(argOrVar(command, 1, ctx), ctx);
        }
        else if (cmd.equals("wrapone"))
        {
            outputBuffer.append("<data>");
            appendVariableXml(argOrVar(command, 1, ctx), ctx);
            outputBuffer.append("</data>");
        }
        else if (cmd.equals("load"))
        {
            String val = argOrVar(command, 1, ctx);
            // An empty name does nothing. When argument 2 names a variable, it receives "true" on
            // success and "false" on failure. Without it, a failure becomes kind 3.
            if (val.equals(""))
                return;
            try
            {
                ArrayOps.loadScreen(val, false, ctx);
                if (hasArg(command, 2))
                    ctx.setVar(
                        argOrVar(command, 2, ctx), "true");
            }
            catch (Exception aE)
            {
                if (hasArg(command, 2))
                    ctx.setVar(
                        argOrVar(command, 2, ctx), "false");
                else
                    throw new ScriptCommand(3, aE);
            }
        }
        else if (cmd.equals("cat"))
        {
            // Arguments are read from 1 upward until the first missing index, and the joined text
            // goes into the variable named by p2. For example, url1 "a", var2 holding "b" and url3
            // "c" give "abc". A url5 after a missing url4 is ignored.
            String part = argOrVar(command, 1, ctx);

            StringBuffer joined = new StringBuffer(part);
            int p = 2;
            while (hasArg(command, p))
            {
                part = argOrVar(command, p, ctx);
                joined.append(part);
                p++;
            }
            ctx.setVar(
                ArrayOps.param(command, "p2"), joined.toString());
        }
        else if (cmd.equals("todate"))
        {
            // Argument 1 is a time in milliseconds, p3 the pattern and p2 the destination
            // variable. A non-numeric time formats as time 0.
            String st = argOrVar(command, 1, ctx);
            String pattern = ArrayOps.param(command, "p3");
            st = formatDate(st, pattern);
            ctx.setVar(
                ArrayOps.param(command, "p2"), st);
        }
        else if (cmd.equals("fire"))
        {
            // With p2, FIRE is sent to that canvas node with key code -1. Otherwise it goes to the
            // context's root with the device's real key code for FIRE.
            if (ArrayOps.hasParam(command, "p2"))
            {
                Object[] canvas = (Object[]) ctx.getVar(ArrayOps.param(command,
                    "p2"));
                ArrayOps.fire(canvas, -1,
                    Canvas.FIRE);
            }
            else
            {
                ArrayOps.fire(ctx.getRoot(),
                    ctx.canvas.getKeyCode(Canvas.FIRE), Canvas.FIRE);
            }
        }
        else if (cmd.equals("set"))
        {
            // Argument 2 may be a literal or another variable's text, so this both assigns and
            // copies.
            String dest = argOrVar(command, 1, ctx);
            String src = argOrVar(command, 2, ctx);

            // Copy value
            ctx.setVar(dest, src);
        }
        else if (cmd.equals("subphrase"))
        {
            String text = argOrVar(command, 2, ctx);

            int wordCount = 0;
            try
            {
                // A missing or non-numeric argument 3 leaves wordCount at 0, and the text is then
                // kept whole.
                String pval = optionalArg(command, 3, ctx);
                wordCount = Integer.parseInt(pval);
            }
            catch (Exception e)
            {
                // Use 0 as default
            }

            // Keep the first wordCount words
            int pos = 0;
            // Each pass steps past the previous space and finds the next one, so pos ends on the
            // space after the last word kept. Example: "one two three" with wordCount 2 gives pos 7
            // and "one two". If wordCount is 0, non-numeric, or larger than the number of words,
            // the text is kept whole.
            for (int i = 0; i < wordCount; i++)
            {
                ++pos;
                pos = text.indexOf(' ', pos);
                if (pos == -1)
                {
                    pos = text.length();
                    break;
                }
            }

            if (pos > 0 && pos < text.length())
                text = text.substring(0, pos);
            ctx.setVar(argOrVar(command, 1, ctx), text);
        }
        else if (cmd.equals("get"))
        {
            // get: copies the text of the variable named by argument 1 into the variable named by
            // argument 2.
            ctx.setVar(argOrVar(command, 2, ctx),
                ctx.getText(argOrVar(command, 1, ctx)));
        }
        else if (cmd.equals("dotimes"))
        {
            // The count comes from argument 1. A count of 0 or less runs nothing. The optional
            // argument 3 names a variable that receives 0 to count-1 as text before each run.
            int count = Integer.parseInt(argOrVar(command, 1, ctx));
            String script = argOrVar(command, 2, ctx);
            String var = optionalArg(command, 3, ctx);

            for (int i = 0; i < count; i++)
            {
                if (var != null)
                    ctx.setVar(var, Integer.toString(i));

                ctx.runScript(script);
            }
        }
        else if (cmd.equals("exec"))
        {
            ctx.runScript(argOrVar(command, 1, ctx));
        }
        else if (cmd.equals("echo"))
        {
        }
        else if ("encode-for-url".equals(cmd))
        {
            // Argument 1 is the destination variable and argument 2 the text to encode.
            String var = argOrVar(command, 1, ctx);
            String value = argOrVar(command, 2, ctx);
            ctx.setVar(var, urlEncode(value));
        }
        else
        {
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
    }

    private static void runItemCommand(Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");

        if ("add".equals(cmd))
        {
            // Argument 1 is a node variable or a file to parse, argument 2 the list variable and
            // the optional argument 3 the key of the item to insert before.
            String source = argOrVar(command, 1, ctx);
            String listName = argOrVar(command, 2, ctx);
            String atName = hasArg(command, 3) ? argOrVar(
                command, 3, ctx) :
                null;

            // A list name with no value, or a null source, makes "add" a no-op.
            if (source != null && ctx.getVar(listName) != null)
            {
                Object[] lst = null;
                Object[][] added;

                // When source is not a node of the context, it is read as a file and parsed. The
                // command's other pairs are then copied onto the parsed node. The keys skipped
                // below are the command's own parameters.
                if (!ctx.hasNode(source))
                {
                    Object[] temp = ArrayOps.parseStore(
                        ArrayOps.loadFile(
                            source, false), null);

                    // Get pairs from the command
                    Vector pairs = ArrayOps.pairsOf(command);

                    if (pairs != null)
                    {
                        int pairCount = pairs.size() / 2;
                        for (int i1 = 0; i1 < pairCount; i1++)
                        {
                            String key = (String) pairs.elementAt(i1 << 1);

                            if ("t".equals(key) || "n".equals(key) ||
                                "p1".equals(key) ||
                                "url1".equals(key) ||
                                "url2".equals(key) ||
                                "url3".equals(key))
                            {
                                continue;
                            }

                            String sval = (String) pairs.elementAt((i1 << 1) +
                                1);

                            // Replace {name} with the variable's text
                            int pv = sval.indexOf("{");
                            // px marks the end of the last placeholder. It stays 0 when the text
                            // has no '{', and then the original text is kept. For example,
                            // "id{n}x" with n holding "5" becomes "id5x".
                            int px = 0;
                            StringBuffer sb = new StringBuffer("");
                            while (pv != -1)
                            {
                                int px2 = sval.indexOf("}", pv);

                                String k = sval.substring(pv + 1, px2);
                                sb.append(sval.substring(px, pv));
                                String val = ctx.getText(k);
                                sb.append(val);
                                px = px2 + 1;
                                pv = sval.indexOf("{", pv + 1);
                            }
                            sb.append(sval.substring(px));

                            if (px > 0)
                                sval = sb.toString();

                            ArrayOps.setPair(temp, key, sval);
                        }
                    }

                    Vector collected = new Vector();

                    // ArrayOps.collect fills "collected" with the nodes obtained from the parsed
                    // tree, given the context's variable, command and node tables. All of them are
                    // added to the list.
                    ArrayOps.collect(ctx, temp, ctx.vars, ctx.commands,
                        ctx.nodes, collected, true);
                    added = new Object[collected.size()][];
                    for (int i = 0; i < added.length; i++)
                    {
                        added[i] = (Object[]) collected.elementAt(i);
                    }
                }
                else
                {
                    // An existing node variable is added as the only item.
                    added = new Object[1][];
                    added[0] = (Object[]) ctx.getVar(source);
                }

                lst = (Object[]) ctx.getVar(listName);
                Vector items = ArrayOps.listOf(lst);

                for (int i = 0; i < added.length; i++)
                {
                    Object[] current = added[i];

                    if (atName == null)
                    {
                        // Without argument 3, items are appended at the end and linked to the
                        // list.
                        items.addElement(current);
                        ArrayOps.linkItem(current, lst);
                    }
                    else
                    {
                        // The item goes before the first entry whose key equals argument 3. If no
                        // key matches, the item is not added. After an insert, the list position
                        // is set to just after it.
                        int len = items.size();
                        for (int i1 = 0; i1 < len; i1++)
                        {
                            Object[] item = (Object[]) items.elementAt(i1);
                            Object key = ArrayOps.keyOf(item);
                            if (atName.equals(key))
                            {
                                // then we insert before
                                items.insertElementAt(current, i1);
                                ArrayOps.linkItem(current, lst);
                                int afterLast = ArrayOps.countNodes(lst);
                                if (afterLast >= i1)
                                    ArrayOps.setPos(lst, i1 + 1);
                                break;
                            }
                        }
                    }
                }

                // The list is committed once after all items are added.
                ArrayOps.commitList(lst);
            }
        }
        else if ("del".equals(cmd))
        {
            removeListItem(command, ctx);
        }
        else if ("set-style".equals(cmd))
        {
            setStyle(command, ctx);
        }
        else
        {
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
    }

    /**
     * Removes an item from the list that owns it.
     */
    private static void removeListItem(Object[] command, ScriptContext ctx)
    {
        // The item is the variable named by argument 1. The command does nothing if that variable
        // is empty or the item belongs to no list.
        String name = argOrVar(command, 1, ctx);

        if (name == null || ctx.getVar(name) == null)
            return;

        Object[] item = (Object[]) ctx.getVar(name);
        Object[] list = ArrayOps.listOwner(item);
        if (list == null)
            return;

        Vector values = ArrayOps.listOf(list);
        int len = values.size();
        for (int i = 0; i < len; i++)
        {
            if (values.elementAt(i) == item)
            {
                // Removing the only item removes the list. Otherwise the selection moves to the
                // next item, or to the previous one when the last item is removed. With A, B, C,
                // removing A or C selects B.
                if (len == 1)
                {
                    ArrayOps.removeList(list);
                }
                else
                {
                    Object[] movedNode = null;

                    if (i == len - 1)
                    {
                        movedNode = (Object[]) values.elementAt(i - 1);
                    }
                    else
                    {
                        movedNode = (Object[]) values.elementAt(i + 1);
                    }

                    ArrayOps.select(list, movedNode);
                }

                // The element is removed after the selection has moved, and the list is committed
                // once.
                values.removeElementAt(i);
                ArrayOps.commitList(list);
                return;
            }
        }
    }

    /**
     * Sets the style, font and border of a node.
     */
    private static void setStyle(Object[] command, ScriptContext ctx)
    {
        String name = argOrVar(command, 1, ctx);
        if (name == null)
            return;

        Object[] node = (Object[]) ctx.getVar(name);
        if (node == null)
            return;

        // The current style, font and border are unpacked so that only the keys given in the
        // command change.
        int bits = ArrayOps.styleBits(node);
        int style = ArrayOps.styleOf(bits);
        int font = ArrayOps.fontOf(bits);
        int border = ArrayOps.borderOf(bits);
        // Pairs are read from arguments 2/3, 4/5 and so on until the first missing key. Keys other
        // than style, font and border are ignored, but their values must still be numeric.
        for (int idx = 2; hasArg(command, idx); idx += 2)
        {
            String key = argOrVar(command, idx, ctx);
            String sval = argOrVar(command, idx + 1, ctx);
            int value = -1;
            try
            {
                value = Integer.parseInt(sval);
            }
            catch (NumberFormatException e)
            {
                throw new ScriptCommand(3,
                    "set-style invalid value " + value + " in {url,var}" +
                    (idx + 1) + " must be a number in [0-64[");
            }

            if (key.equals("style"))
                style = value;
            else if (key.equals("font"))
                font = value;
            else if (key.equals("border"))
                border = value;
        }
        bits = ArrayOps.packStyle(style, font, border);
        ArrayOps.setStyleBits(node, bits);

        // A node not yet in use is committed. A node already in a list only has its selection
        // redrawn.
        if (ArrayOps.isUnused(node))
            ArrayOps.commitList(node);
        else
        {
            if (ArrayOps.listOwner(node) != null)
                ArrayOps.showSelection(node);
        }
    }

    private static void runStringCommand(Object[] command, ScriptContext ctx)
    {
        String cmd = ArrayOps.param(command, "p1");

        if ("substring".equals(cmd))
        {
            // Argument 1 is the source and argument 4 the target. Argument 2 (default 0) and
            // argument 3 (default the length) are the bounds, and a non-numeric value keeps the
            // default. Bounds outside the string throw from substring.
            String src = argOrVar(command, 1, ctx);
            String target = argOrVar(command, 4, ctx);
            if (src == null || target == null)
                return;

            int begin = 0;
            int end = src.length();
            if (hasArg(command, 2))
            {
                try
                {
                    begin = Integer.parseInt(argOrVar(command, 2,
                        ctx));
                }
                catch (NumberFormatException e)
                {
                    // Ignore
                }
            }
            if (hasArg(command, 3))
            {
                try
                {
                    end = Integer.parseInt(argOrVar(command, 3,
                        ctx));
                }
                catch (NumberFormatException e)
                {
                    // Ignore
                }
            }
            ctx.setVar(target, src.substring(begin, end));
        }
        else if ("indexOf".equals(cmd))
        {
            // The result is the index of argument 2 in argument 1, searching from argument 3
            // (default 0). A null source or no match gives "-1".
            String src = argOrVar(command, 1, ctx);
            String test = argOrVar(command, 2, ctx);
            String target = argOrVar(command, 4, ctx);
            if (target == null || test == null)
                return;

            int res = -1;
            if (src != null)
            {
                int from = 0;
                if (hasArg(command, 3))
                {
                    try
                    {
                        from = Integer.parseInt(argOrVar(command,
                            3, ctx));
                    }
                    catch (NumberFormatException e)
                    {
                        // Ignore
                    }
                }

                res = src.indexOf(test, from);
            }

            ctx.setVar(target, Integer.toString(res));
        }
        else if ("length".equals(cmd))
        {
            String src = argOrVar(command, 1, ctx);
            String target = argOrVar(command, 2, ctx);
            if (target == null)
                return;
            // A null source counts as length 0.
            ctx.setVar(target, Integer.toString(src == null ? 0 :
                src.
                length()));
        }
        else if ("replace".equals(cmd))
        {
            // Argument 1 is the source, 2 the target, 3 the search text and 4 the replacement. The
            // optional argument 5 "right" replaces from the end, and the optional argument 6 is
            // the most replacements to make.
            String src = argOrVar(command, 1, ctx);
            String target = argOrVar(command, 2, ctx);
            String find = argOrVar(command, 3, ctx);
            String replace = argOrVar(command, 4, ctx);

            int max = -1;
            boolean left = true;

            int lenSrc = src.length();
            int lenFind = find.length();

            if (hasArg(command, 5))
            {
                String direction = argOrVar(command, 5, ctx);
                left = !"right".equals(direction);
            }

            if (hasArg(command, 6))
            {
                try
                {
                    max = Integer.parseInt(argOrVar(command, 6,
                        ctx));
                }
                catch (NumberFormatException e)
                {
                    // A non-numeric maximum means no limit, and with no limit the direction is
                    // reset to left.
                    max = -1;
                }

                if (max == -1)
                    left = true;
            }

            String snew;
            // An empty search text, or one longer than the source or not found, leaves the source
            // unchanged.
            if (lenFind == 0 || lenSrc < lenFind || src.indexOf(find) == -1)
            {
                snew = src;
            }
            else
            {
                // Find all matches first
                int[] matches = new int[lenSrc / lenFind + 1];
                int count = 0;
                int where = src.indexOf(find);

                while (where != -1)
                {
                    matches[count++] = where;
                    where = src.indexOf(find, where + lenFind);
                }

                StringBuffer sb = new StringBuffer();
                int start = 0;

                // Replacing from the right means replacing the last max matches
                int first = 0;
                // When replacing from the right, the loop starts at match count - max so that the
                // last max matches are replaced. When max is larger than the number of matches,
                // first stays 0 and every match is replaced starting from the left. Example: src
                // "aXbXcX", find "X", replace "-", max 2 gives "aXb-c-" from the right and
                // "a-b-cX" from the left.
                if (!left && max != -1 && max <= count)
                    first = count - max;

                // allowed counts the replacements still allowed. With max -1 it never reaches 0,
                // so every match from first on is replaced. With max 0 nothing is replaced.
                int allowed = max;

                for (int i = first; i < count && allowed != 0; i++, allowed--)
                {
                    sb.append(src.substring(start, matches[i]));
                    sb.append(replace);
                    start = matches[i] + lenFind;
                }
                // The text after the last replaced match is copied as it is.
                sb.append(src.substring(start, lenSrc));

                snew = sb.toString();
            }

            ctx.setVar(target, snew);
        }
        else if ("downcase".equals(cmd))
        {
            String src = argOrVar(command, 1, ctx);
            String target = argOrVar(command, 2, ctx);
            // Both use the platform's default case mapping.
            ctx.setVar(target, src.toLowerCase());
        }
        else if ("upcase".equals(cmd))
        {
            String src = argOrVar(command, 1, ctx);
            String target = argOrVar(command, 2, ctx);
            ctx.setVar(target, src.toUpperCase());
        }
        else
        {
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
    }

    /**
     * Appends a variable's name and escaped text to the output buffer.
     */
    private static void appendVariableXml(String var, ScriptContext state)
    {
        // The variable name is written as it is, and only the value is escaped.
        outputBuffer.append("<v n=\"").append(var).append("\">");

        String val = state.getText(var);

        appendEscaped(outputBuffer, val);
        outputBuffer.append("</v>");
    }

    /**
     * Replaces the optional API handlers by the fallback on phones where
     * they must not be used.
     */
    static void disableOptionalApis()
    {
        // On two specific platform strings, one matched exactly and one by prefix, all four
        // handlers share one fallback instance, so runMediaCommand, runVideoCommand and
        // runSmsCommand skip their probes.
        String platform;
        if ((platform = ArrayOps.platform) != null
            && ("Nokia7210/pi3.34".equals(platform) || platform.startsWith("Nokia6610")))
        {
            ScriptCommand fallback = new ScriptCommand();
            videoHandler = fallback;
            telHandler = fallback;
            smsHandler = fallback;
            mediaHandler = fallback;
            return;
        }
    }

    private static void runMediaCommand(Object[] command, ScriptContext ctx)
    {
        if (mediaHandler == null)
        {
            try
            {
                // The probe checks that the media API classes exist before the player subclass is
                // instantiated by name. Any failure gives the fallback, whose methods return
                // messages.
                Class.forName("javax.microedition.media.Manager");
                mediaHandler = (ScriptCommand) Class.forName("com.jalnenix.egeng.script.SoundPlayer").newInstance();
            }
            catch (Exception e)
            {
                mediaHandler = new ScriptCommand();
            }
        }
        String cmd = ArrayOps.param(command, "p1");
        String target = ArrayOps.param(command, "p2");
        if ("start".equals(cmd))
        {
            String url = argOrVar(command, 1, ctx);
            // The MIME type comes from argument 2 or, when that is absent, from the URL's
            // extension. The handler's result text goes into the variable named by p2.
            String mime = hasArg(command, 2) ? argOrVar(command, 2, ctx)
                : mimeTypeOf(url);
            ctx.setVar(target, mediaHandler.playSound(url, mime));
            return;
        }
        if ("stop".equals(cmd))
        {
            ctx.setVar(target, mediaHandler.stopSound());
            return;
        }
        throw new ScriptCommand(3, "Unknown command " + cmd);
    }

    public static void runVideoCommand(Object[] command, ScriptContext ctx)
    {
        if (videoHandler == null)
        {
            try
            {
                Class.forName("javax.microedition.media.control.VideoControl");
                videoHandler = (ScriptCommand) Class.forName("com.jalnenix.egeng.script.VideoPlayer").newInstance();
            }
            catch (Exception e)
            {
                videoHandler = new ScriptCommand();
            }
        }
        if ((Object) command == ctx)
        {
            return;
        }
        String cmd = ArrayOps.param(command, "p1");
        String target = ArrayOps.param(command, "p2");
        if ("start".equals(cmd))
        {
            String url = argOrVar(command, 1, ctx);
            // Unlike sound, video always guesses the MIME type from the URL.
            String mime = mimeTypeOf(url);
            ctx.setVar(target, videoHandler.playVideo(url, mime));
            return;
        }
        if ("stop".equals(cmd))
        {
            ctx.setVar(target, videoHandler.stopVideo());
            return;
        }
        throw new ScriptCommand(3, "Unknown command " + cmd);
    }

    /**
     * Guesses the MIME type from the extension of a URL.
     */
    private static String mimeTypeOf(String url)
    {
        int end;
        if ((end = url.indexOf('?')) == -1)
        {
            end = url.length();
        }
        int dot;
        String ext;
        if ((dot = url.lastIndexOf('.', end)) != -1 && url.indexOf('/', dot) == -1)
        {
            ext = url.substring(dot + 1, end).toLowerCase();
        }
        else
        {
            ext = "";
        }
        if (!ext.equals("mpg") && !ext.equals("avi"))
        {
            // Any extension starting with "3gp", such as "3gpp", maps to video. Unknown extensions
            // return "".
            if (ext.startsWith("3gp"))
                return "video/3gpp";
            if (!ext.equals("mid") && !ext.equals("kar"))
            {
                if (ext.equals("wav"))
                    return "audio/x-wav";
                if (ext.equals("jts"))
                    return "audio/x-tone-seq";
                if (ext.equals("txt"))
                    return "audio/x-txt";
                if (ext.equals("amr"))
                    return "audio/amr";
                if (ext.equals("awb"))
                    return "audio/amr-wb";
                if (ext.equals("gif"))
                    return "image/gif";
                return "";
            }
            return "audio/midi";
        }
        return "video/mpeg";
    }

    private static void runSmsCommand(Object[] command, ScriptContext ctx)
    {
        if (ScriptCommand.smsHandler == null)
        {
            try
            {
                // The messaging API is probed first. If it is missing or the sender cannot be
                // created, the fallback returns a message instead of sending.
                Class.forName("javax.wireless.messaging.Message");
                ScriptCommand.smsHandler = (ScriptCommand) Class.forName("com.jalnenix.egeng.script.SmsSender").newInstance();
            }
            catch (Exception e)
            {
                ScriptCommand.smsHandler = new ScriptCommand();
            }
        }
        String cmd = ArrayOps.param(command, "p1");
        if (!"sms".equals(cmd) && !"smsm".equals(cmd))
        {
            throw new ScriptCommand(3, "Unknown command " + cmd);
        }
        String dest = argOrVar(command, 1, ctx);
        String text = argOrVar(command, 2, ctx);
        // Argument 3 sets how many messages to send. It defaults to 1, keeps 1 when non-numeric,
        // and sends none when 0 or negative.
        int count = 1;
        if (hasArg(command, 3))
        {
            try
            {
                count = Integer.parseInt(argOrVar(command, 3, ctx));
            }
            catch (NumberFormatException e)
            {
            }
        }
        for (int i = 0; i < count; i++)
        {
            if ("smsm".equals(cmd))
            {
                // With "smsm", each message gets a counter, so a count of 3 sends "text 1/3",
                // "text 2/3" and "text 3/3". Plain "sms" sends the same text count times.
                String part = text + " " + (i + 1) + "/" + count;
                ctx.setVar(ArrayOps.param(command, "p2"),
                    ScriptCommand.smsHandler.sendSms(dest, part));
            }
            else
            {
                ctx.setVar(ArrayOps.param(command, "p2"),
                    ScriptCommand.smsHandler.sendSms(dest, text));
            }
            // Stop at the first error
            if (!"".equals(ctx.getText(ArrayOps.param(command, "p2"))))
            {
                break;
            }
        }
    }

    private static void runTelCommand(Object[] command, ScriptContext ctx)
    {
        try
        {
            // Unlike the other handlers, this one is probed and instantiated on every call,
            // replacing whatever telHandler held.
            Class.forName("javax.microedition.lcdui.game.GameCanvas");
            telHandler = (ScriptCommand) Class.forName("com.jalnenix.egeng.script.PlatformRequest").newInstance();
        }
        catch (Exception e)
        {
            telHandler = new ScriptCommand();
        }
        String cmd = ArrayOps.param(command, "p1");
        String arg = argOrVar(command, 1, ctx);
        String target = ArrayOps.param(command, "p2");
        if ("tel".equals(cmd))
        {
            // "tel" prefixes argument 1 with "tel:", while "req" passes it unchanged. The
            // handler's result goes into the variable named by p2.
            ctx.setVar(target, telHandler.platformRequest("tel:" + arg));
            return;
        }
        if ("req".equals(cmd))
        {
            ctx.setVar(target, telHandler.platformRequest(arg));
            return;
        }
        throw new ScriptCommand(3, "Unknown command " + cmd);
    }

    /**
     * Reads the cache settings, opens the stores and computes the screen description.
     */
    static void init()
    {
        // A missing setting gives 0. Values above 35840 or below 0 are clamped to 35840.
        if ((ArrayOps.bankFolderSize = ArrayOps.intSetting("size-bank-folder", 0)) > 35840
            || ArrayOps.bankFolderSize < 0)
        {
            ArrayOps.bankFolderSize = 35840;
        }
        // The cache limit is the setting, capped at a third of the current free memory. With
        // 3000000 bytes free and a setting of 500000, the limit is 500000.
        ArrayOps.cacheLimit = Math.min(ArrayOps.intSetting("size-global-files-cache", 0),
            (int) Runtime.getRuntime().freeMemory() / 3);
        // Stores are opened only when not already open, so calling init again keeps the existing
        // stores.
        if (storeOne == null)
        {
            storeOne = ArrayOps.openStore("esm-1");
        }
        if (storeTwo == null)
        {
            storeTwo = ArrayOps.openStore("esm-2");
        }
        Displayable displayable = ArrayOps.currentDisplayable();
        Display display = Display.getDisplay(ArrayOps.getMidlet());
        // For example, a 176 by 208 color display with 65536 colors gives "176*208*65536c".
        screenSize = "" + displayable.getWidth() + "*" + displayable.getHeight()
            + "*" + display.numColors() + (display.isColor() ? "c" : "nc");
    }

    static void closeStores()
    {
        Object[] one = ScriptCommand.storeOne;
        Object[] two = ScriptCommand.storeTwo;
        // Each store is closed and set to null, so lookups skip it until init opens it again.
        if (one != null)
        {
            ArrayOps.closeStore(one);
            ScriptCommand.storeOne = null;
        }
        if (two != null)
        {
            ArrayOps.closeStore(two);
            ScriptCommand.storeTwo = null;
        }
    }

    static void cacheBytes(String key, byte[] bytes)
    {
        // The cache is created even when the call itself stores nothing. A null key or null bytes
        // are ignored.
        if (byteCache == null)
        {
            byteCache = new ByteCache();
        }
        if (key != null && bytes != null)
        {
            byteCache.put(key, bytes);
            cacheSize += bytes.length;
        }
    }

    private static byte[] getCachedBytes(String key)
    {
        if (byteCache != null && key != null)
        {
            return (byte[]) byteCache.get(key);
        }
        return null;
    }

    static void removeCachedBytes(String key)
    {
        if (byteCache != null && key != null)
        {
            byte[] bytes;
            // The stored length is subtracted, and the total is clamped at 0 if it goes negative.
            if ((bytes = (byte[]) byteCache.get(key)) != null && (cacheSize -= bytes.length) < 0)
            {
                cacheSize = 0;
            }
            byteCache.remove(key);
        }
    }

    private static boolean isAvailable(String name)
    {
        try
        {
            // Checked in the same order as loadBytes: memory cache, then the stores, then the jar.
            // An I/O error becomes kind 2.
            if ((byteCache == null ? false : byteCache.containsKey(name)) || isInStore(name) || isInJar(name))
            {
                return true;
            }
            return false;
        }
        catch (IOException e)
        {
            throw new ScriptCommand(2, e);
        }
    }

    private static boolean isAvailableAt(String name, boolean inStore)
    {
        try
        {
            if (inStore)
            {
                return isInStore(name);
            }
            return isInJar(name);
        }
        catch (IOException e)
        {
            throw new ScriptCommand(2, e);
        }
    }

    /**
     * Loads a file from the cache, the stores, the jar or the network.
     */
    static byte[] loadBytes(String url, boolean skipCache, String progressName)
    {
        // Sources are tried in order: memory cache, storeOne, storeTwo, jar, network. Only the
        // network result is cached, and only when skipCache is false.
        String path = ArrayOps.normalizePath(url);
        try
        {
            byte[] cached;
            if ((cached = getCachedBytes(path)) != null)
            {
                return cached;
            }
            byte[] stored;
            if ((stored = readFromStore(path)) != null)
            {
                return stored;
            }
            byte[] resource;
            if ((resource = readFromJar(path)) != null)
            {
                return resource;
            }
            byte[] fetched;
            if ((fetched = fetchBytes(path, null, skipCache, null, null)) == null)
            {
                return null;
            }
            return fetched;
        }
        catch (IOException e)
        {
            throw new ScriptCommand(2, e);
        }
    }

    static DataInputStream openDataStream(String url, String progressName)
    {
        // Same order as loadBytes, but jar and network results are returned as streams. Cached and
        // stored data are wrapped in memory. The network stream reports progress under
        // progressName and must be closed by the caller.
        String path = ArrayOps.normalizePath(url);
        try
        {
            byte[] cached;
            if ((cached = getCachedBytes(path)) != null)
            {
                return new DataInputStream(new ByteArrayInputStream(cached));
            }
            byte[] stored;
            if ((stored = readFromStore(path)) != null)
            {
                return new DataInputStream(new ByteArrayInputStream(stored));
            }
            InputStream resource;
            if ((resource = path.getClass().getResourceAsStream(path)) != null)
            {
                return new DataInputStream(resource);
            }
            return openStream(path, null, null, progressName);
        }
        catch (IOException e)
        {
            throw new ScriptCommand(2, e);
        }
    }

    static boolean hasRoomFor(int size)
    {
        // Adds the pending batch sizes of both stores and the cache total to the requested size
        // and compares the sum with cacheLimit. For example, a size of 100000 with 50000 pending
        // and 300000 cached against a limit of 500000 gives 450000, which fits.
        Object[] one;
        if ((one = ScriptCommand.storeOne) != null)
        {
            size += ArrayOps.pendingSize(one);
        }
        Object[] two;
        if ((two = ScriptCommand.storeTwo) != null)
        {
            size += ArrayOps.pendingSize(two);
        }
        if (size + cacheSize < ArrayOps.cacheLimit)
        {
            return true;
        }
        return false;
    }

    private static boolean isInStore(String name) throws IOException
    {
        Object[] one;
        if ((one = ScriptCommand.storeOne) != null && ArrayOps.hasFile(one, name))
        {
            return true;
        }
        Object[] two;
        if ((two = ScriptCommand.storeTwo) != null && ArrayOps.hasFile(two, name))
        {
            return true;
        }
        return false;
    }

    static byte[] readFromStore(String name)
    {
        Object[] one;
        if ((one = ScriptCommand.storeOne) != null && ArrayOps.hasFile(one, name))
        {
            return ArrayOps.readFile(one, name);
        }
        Object[] two;
        if ((two = ScriptCommand.storeTwo) != null && ArrayOps.hasFile(two, name))
        {
            return ArrayOps.readFile(two, name);
        }
        return null;
    }

    private static boolean isInJar(String name) throws IOException
    {
        InputStream resource;
        // Leading '/' names are resolved from the jar root by Class.getResourceAsStream. The
        // stream is opened only to test that the resource exists and is closed at once.
        if ((resource = name.getClass().getResourceAsStream(name)) != null)
        {
            ArrayOps.closeQuietly(resource);
            return true;
        }
        return false;
    }

    private static byte[] readFromJar(String name) throws IOException
    {
        InputStream resource;
        if ((resource = name.getClass().getResourceAsStream(name)) == null)
        {
            return null;
        }
        try
        {
            // The stream is closed even when reading fails.
            return ArrayOps.readAll(resource);
        }
        finally
        {
            ArrayOps.closeQuietly(resource);
        }
    }

    /**
     * Prefixes relative URLs with the configured base and content path.
     */
    static String addBaseUrl(String url)
    {
        if (settings.containsKey("base") && !url.startsWith("http://"))
        {
            StringBuffer sb = new StringBuffer((String) settings.get("base"));
            sb.append((String) settings.get("contentgetpath")).append(url);
            return sb.toString();
        }
        return url;
    }

    /**
     * Posts data to a URL and returns the response.
     */
    private static byte[] postBytes(String url, byte[] data) throws IOException
    {
        // Posts through fetchBytes with caching on, so the response is also stored under url.
        return fetchBytes(url, data, false, null, null);
    }

    /**
     * Fetches the bytes of a URL, posting data if given.
     */
    private static byte[] fetchBytes(String url, byte[] data, boolean skipCache, Object gos,
        String aInRamResource) throws IOException
    {
        HttpConnection con = null;
        DataInputStream dis = null;

        try
        {
            // The base prefix is applied for the request, but the response is cached under the URL
            // as passed in.
            con = openConnection(data, addBaseUrl(url), null);
            dis = con.openDataInputStream();

            byte[] resultBytes;
            int length;
            // With a known length the exact size is read. When getLength reports 0 or -1, 1024 is
            // passed to readBytes instead.
            if ((length = (int) con.getLength()) > 0)
            {
                resultBytes = ArrayOps.readBytes(dis, length, null, null);
            }
            else
            {
                resultBytes = ArrayOps.readBytes(dis, 1024, null, null);
            }

            if (!skipCache)
                cacheBytes(url, resultBytes);

            return resultBytes;
        }
        finally
        {
            // The stream and connection are closed in every outcome, including failures.
            ArrayOps.closeQuietly(dis);
            ArrayOps.closeConnection(con);
        }
    }

    /**
     * Opens a stream from a URL.
     */
    private static DataInputStream openStream(String url, byte[] postData,
        Object GO_ON_SCREEN, String progressName) throws IOException
    {
        int total = 0;
        if (progressName != null)
        {
            try
            {
                // progressName is cleaned and parsed as the expected total for the progress
                // display. A non-numeric value gives 0.
                total = Integer.parseInt(ArrayOps.cleanNumber(
                    progressName));
            }
            catch (NumberFormatException ex)
            {
                total = 0;
            }
        }

        HttpConnection con = openConnection(null, addBaseUrl(url), null);
        InputStream in = con.openInputStream();
        DownloadProgress progress = new DownloadProgress(progressName,
            total);
        return new DataInputStream(new ConnectionInputStream(in, con, progress));
    }

    /**
     * Opens a connection, following a limited number of redirects.
     */
    private static HttpConnection openConnection(byte[] data, String url, Object aGoOnScreen) throws IOException
    {
        // The "max-redirect" setting defaults to 2. A value outside 0..5 falls back to 2, so 2
        // allows up to three requests before a redirect fails.
        int redir = ArrayOps.intSetting("max-redirect", 2);
        if (redir > 5 || redir < 0)
        {
            redir = 2;
        }

        while (true)
        {
            HttpConnection con;
            try
            {
                con = (HttpConnection) Connector.open(url);
            }
            catch (SecurityException ex)
            {
                // A denied network permission becomes kind 8.
                throw new ScriptCommand(8, ex);
            }

            setHeader(con, "Cookie", sessionCookie);
            setHeader(con, "Screen", screenSize);
            if (settings.containsKey("midc-headers"))
            {
                // add header1: value1, header2: value2, ...
                String names = (String) settings.get("midc-headers");
                // "midc-headers" lists header names separated by commas. Each value is read from
                // settings under that name, and a name with no value is skipped by setHeader.
                Vector headers = splitList(names, ',');
                for (int i = 0, len = headers.size(); i < len; i++)
                {
                    logDebug("HEADER: " + headers.elementAt(i) + ": " +
                        settings.get(headers.elementAt(i)));
                    setHeader(con, (String) headers.elementAt(i),
                        (String) settings.get(headers.elementAt(
                        i)));
                }
            }
            if (data != null)
            {
                // When data is given, each attempt, including one after a redirect, posts the same
                // body with an explicit Content-Length.
                con.setRequestMethod(HttpConnection.POST);
                con.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
                OutputStream os = con.openOutputStream();
                try
                {
                    os.write(data);
                    os.close();
                    // After a successful close, os is null, so closeStream in the finally block
                    // only acts when writing failed.
                    os = null;
                }
                finally
                {
                    ArrayOps.closeStream(os);
                }
            }

            int code;
            // "conn-timeout" is in seconds. 0 or a negative value means no watchdog.
            int timeout = 1000 * ArrayOps.intSetting("conn-timeout", 0);
            if (timeout < 0)
                timeout = 0;

            if (timeout != 0)
            {
                ConnectionWatchdog watchdog = null;
                try
                {
                    // The watchdog is scheduled only around getResponseCode and is always removed
                    // afterwards, even when the call throws.
                    watchdog = new ConnectionWatchdog(con);
                    watchdog.setTimeout(timeout, timeout);
                    Scheduler.add(watchdog);
                    code = con.getResponseCode();
                }
                finally
                {
                    Scheduler.remove(watchdog);
                }
            }
            else
            {
                code = con.getResponseCode();
            }
            // Cookies are read before the status is checked, so a redirect response can also set
            // the session.
            storeCookies(con);
            switch (code)
            {
            case HttpConnection.HTTP_OK:
                return con;
            case HttpConnection.HTTP_MOVED_PERM:
            case HttpConnection.HTTP_MOVED_TEMP:
            case HttpConnection.HTTP_SEE_OTHER:
            case HttpConnection.HTTP_TEMP_REDIRECT:
                if (redir > 0)
                {
                    redir--;
                    // The next attempt uses the Location header as given. The current connection
                    // is closed first.
                    url = con.getHeaderField("Location");
                    ArrayOps.closeConnection(con);
                    continue;
                }
                ArrayOps.closeConnection(con);
                // The error text includes the status code and the URL of the last attempt.
                throw new IOException("HTTP " + code + " (too many) - " + url);
            default:
                ArrayOps.closeConnection(con);
                throw new IOException("HTTP " + code + " - " + url);
            }
        }
    }

    private static void setHeader(HttpConnection con, String name, String value) throws IOException
    {
        // A null value skips the header, so the Cookie header is only sent once a session cookie
        // is known.
        if (value != null)
        {
            con.setRequestProperty(name, value);
        }
    }

    /**
     * Stores the JSESSIONID cookie set by a connection.
     */
    private static void storeCookies(HttpConnection con) throws IOException
    {
        // Header keys are read by index until the platform returns null. Names are compared in
        // lower case.
        int i = 0;
        String key;
        while ((key = con.getHeaderFieldKey(i)) != null)
        {
            if (key.toLowerCase().equals("set-cookie"))
            {
                String value = con.getHeaderField(i);
                String[] parts;
                while (value != null)
                {
                    // A header value is split on ';' repeatedly, and a part starting with
                    // JSESSIONID= is kept whole. For example, "JSESSIONID=abc; Path=/" stores
                    // "JSESSIONID=abc".
                    parts = splitOnce(value, ';');
                    if (parts[0].startsWith("JSESSIONID="))
                    {
                        sessionCookie = parts[0];
                    }
                    value = parts[1];
                }
            }
            i++;
        }
    }

    /**
     * Splits a string at every separator, trimming the parts.
     */
    static Vector splitList(String s, char c)
    {
        // Parts are trimmed. For example, "a, b ,c" gives a, b and c, a trailing comma adds an
        // empty last part, and a null input gives an empty vector.
        Vector vector = new Vector();
        String[] parts = new String[2];
        String[] split;
        // Reusing one parts array works because split[0] is copied into the vector before the next
        // call overwrites it.
        for (; s != null; s = split[1])
        {
            split = splitInto(s, c, parts);
            vector.addElement(split[0]);
        }
        return vector;
    }

    private static String[] splitInto(String s, char c, String[] parts)
    {
        int idx;
        if ((idx = s.indexOf(c)) != -1)
        {
            parts[0] = s.substring(0, idx).trim();
            parts[1] = s.substring(idx + 1).trim();
        }
        else
        {
            parts[0] = s.trim();
            parts[1] = null;
        }
        return parts;
    }

    /**
     * Splits a string at the first separator; the rest is null if there is none.
     */
    static String[] splitOnce(String s, char c)
    {
        // A fresh array is used because callers keep both halves.
        return splitInto(s, c, new String[2]);
    }

    /**
     * Returns the literal argument "url" + i or, failing that, the text of
     * the variable named by "var" + i.
     */
    private static String argOrVar(Object[] command, int i, ScriptContext ctx)
    {
        // A literal wins over a variable: with url2="x" and var2="v", the result is "x". With
        // neither, kind 3 is thrown with the message "url2/var2 required".
        String urlName = "url" + i;
        String varName = "var" + i;
        String url;
        if ((url = ArrayOps.param(command, urlName)) != null)
        {
            return url;
        }
        String var;
        if ((var = ArrayOps.param(command, varName)) == null)
        {
            throw new ScriptCommand(3, urlName + "/" + varName + " required");
        }
        return ctx.getText(var);
    }

    private static boolean hasArg(Object[] command, int i)
    {
        // True if either form is present. It does not check that a named variable exists.
        if (ArrayOps.param(command, "url" + i) == null
            && ArrayOps.param(command, "var" + i) == null)
        {
            return false;
        }
        return true;
    }

    static void addListener(String name, Object listener)
    {
        // A listener vector is created per name on first use. Adding the same listener twice keeps
        // both entries.
        Vector vector = getListeners(name);
        if (null == vector)
        {
            vector = new Vector();
            listenersByName.put(name, vector);
        }
        vector.addElement(listener);
    }

    static Vector getListeners(String name)
    {
        return (Vector) listenersByName.get(name);
    }

    static void clearListeners()
    {
        listenersByName.clear();
    }

    /**
     * The last JSESSIONID cookie received, sent as the Cookie header on every later request.
     */
    private static String sessionCookie;
    private static Hashtable listenersByName = new Hashtable();
    /**
     * Name-to-text settings read by addBaseUrl, openConnection and the "$name" substitution in
     * resolveProperty.
     */
    static Hashtable settings = new Hashtable();

    private static String urlEncode(String s)
    {
        StringBuffer sb = new StringBuffer();
        char c;

        for (int i = 0; i < s.length(); i++)
        {
            c = s.charAt(i);
            // Letters, digits and -_.!~*'() are kept. Every other char is encoded as UTF-8 bytes
            // in %XX form. For example, a space gives %20 and U+00E9 gives %C3%A9.
            if (('a' <= c && c <= 'z') ||
                ('A' <= c && c <= 'Z') ||
                ('0' <= c && c <= '9') ||
                (c == '-' || c == '_' || c == '.' || c == '!' || c == '~' ||
                c == '*' || c == '\'' || c == '(' || c == ')'))
            {
                sb.append(c);
            }
            else
            {
                String key = s.substring(i, i + 1);
                // A high surrogate followed by a low one is encoded as one four-byte character
                // instead of two separate chars.
                if (c >= 0xd800 && c <= 0xdbff && i + 1 < s.length())
                {
                    char d = s.charAt(i + 1);
                    if (d >= 0xdc00 && d <= 0xdfff)
                    {
                        key = s.substring(i, i + 2);
                        i++;
                    }
                }

                try
                {
                    byte[] bytes = key.getBytes("UTF-8");
                    for (int j = 0; j < bytes.length; j++)
                    {
                        sb.append('%');
                        // Masking after the shift removes the sign extension of negative bytes.
                        // For example, 0xC3 gives the digits C and 3.
                        sb.append(hexDigits[(bytes[j] >> 4) & 0xf]);
                        sb.append(hexDigits[bytes[j] & 0xf]);
                    }
                }
                catch (Exception ex)
                {
                }
            }
        }
        return sb.toString();
    }

    private static final char[] hexDigits = {
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E',
        'F'
    };

    /**
     * Converts a time in milliseconds to a string using a small subset of
     * the date format patterns.
     * </p>
     * The supported formats are: a AM/PM
     * <br/>d day in month
     * <br/>h hour (1-12)
     * <br/>H hour in day (0-23)
     * <br/>K hour (0-11)
     * <br/>k hour (1-24)
     * <br/>m minute
     * <br/>M month in year
     * <br/>s second
     * <br/>S millisecond
     * <br/>y year
     * <br/>
     * </p>
     * Other characters are copied.
     */
    private static String formatDate(String timestring, String format)
    {
        long time;
        try
        {
            // A non-numeric time string is formatted as time 0. The shared calendar must have been
            // created by initCalendar first.
            time = Long.parseLong(timestring);
        }
        catch (NumberFormatException e)
        {
            time = 0L;
        }

        calendar.setTime(new Date(time));
        StringBuffer sb = new StringBuffer(format.length() + 5);
        int len = format.length();

        int field, num;
        char c;
        for (int u = 0; u < len; u++)
        {
            c = format.charAt(u);

            switch (c)
            {
            case 'H':
                field = Calendar.HOUR_OF_DAY;
                break;
            case 'K':
                field = Calendar.HOUR;
                break;
            case 'M':
                field = Calendar.MONTH;
                break;
            case 'S':
                field = Calendar.MILLISECOND;
                break;
            case 'a':
                // Each 'a' writes its own marker, so "aa" gives "AMAM".
                sb.append(calendar.get(Calendar.HOUR_OF_DAY) < 12 ? "AM" : "PM");
                continue;
            case 'd':
                field = Calendar.DAY_OF_MONTH;
                break;
            case 'h':
                field = Calendar.HOUR;
                break;
            case 'k':
                field = Calendar.HOUR_OF_DAY;
                break;
            case 'm':
                field = Calendar.MINUTE;
                break;
            case 's':
                field = Calendar.SECOND;
                break;
            case 'y':
                field = Calendar.YEAR;
                break;
            default:
                sb.append(c);
                continue;
            }

            // A run of the same letter is handled as one field, and its length sets the minimum
            // width. For example, minute 5 gives "05" with "mm" and "5" with "m", and a longer
            // value is never cut.
            int runLength = countRun(format, c, u);
            num = calendar.get(field);

            if (c == 'y' && runLength == 2)
            {
                // Only "yy" shortens the year, keeping its last two digits. Any other run prints
                // the full year.
                num = num % 100;
            }
            else
                // Compensate for Calendar's 0-based counting of months
                if (c == 'M')
            {
                num++;
            }
            // h counts hours 1..12 and k 1..24: Calendar's hour 0 becomes 12 or 24
            else if ((c == 'h' || c == 'k') && num == 0)
            {
                // For example, midnight gives 12 with 'h' and 24 with 'k'.
                num = c == 'h' ? 12 : 24;
            }
            String dt = String.valueOf(num);
            num = runLength - dt.length();

            // Pad with zeros up to the length of the pattern
            for (int i = 0; i < num; i++)
                sb.append('0');
            sb.append(dt);

            // Skip rest
            u += runLength - 1;
        }

        return sb.toString();
    }

    private static int countRun(String str, char c, int idx)
    {
        int count = 0;
        for (int len = str.length(); idx < len && str.charAt(idx) == c;
            idx++)
            count++;
        return count;
    }

    /**
     * Creates the calendar used by formatDate.
     */
    static void initCalendar()
    {
        // The Calendar shared by every formatDate call. Each call overwrites its time.
        calendar = Calendar.getInstance();
    }

    private static String joinKey(String prefix, String id, String vendor)
    {
        // The key has the form icon#id#vendor. For example, "/i.png", "Game" and "V" give
        // "/i.png#Game#V". resolveProperty later splits at the first '#' to recover the icon path.
        StringBuffer sb = new StringBuffer(prefix);

        sb.append('#').append(id);
        sb.append('#').append(vendor);

        return sb.toString();
    }

    private static void setDefaultIcon(String icon)
    {
        // Registers the default image under the given key, so a failed icon load still resolves to
        // an image.
        ResourceLoader.registerIcon("/img/deficon.png", icon);
    }
    private static Calendar calendar;
    private static String appName = null;
    private static String appVendor = null;

    /**
     * Retrieves a list of all MIDlet suites and resets the suite count.
     */
    static Object[] getMidletSuites()
    {
        // Resetting the count to "0" makes addSuite number suites from 0 again. Entries from an
        // earlier listing are overwritten but not removed.
        MidletSuite[] suites = SuiteManager.listSuites(true);
        putProperty("MidletSuite.size", "0");

        return suites;
    }

    /**
     * Adds the properties of a suite unless it is this application.
     */
    static boolean addSuiteIfNew(Object o)
    {
        // The application's own name and vendor are read once and cached. A failure caches ""
        // instead.
        if (appName == null)
        {
            try
            {
                appName = ArrayOps.midlet.getAppProperty(
                    "MIDlet-Name");
            }
            catch (Exception e)
            {
                appName = "";
            }
        }

        if (appVendor == null)
        {
            try
            {
                appVendor = ArrayOps.midlet.getAppProperty(
                    "MIDlet-Vendor");
            }
            catch (Exception e)
            {
                appVendor = "";
            }
        }

        return addSuite(o, appName, appVendor);
    }

    private static boolean addSuite(Object o, String ownName, String ownVendor)
    {
        MidletSuite suite = (MidletSuite) o;

        // The suite gets the next free number, so its keys all start with "MidletSuite.<offset>".
        int offset = Integer.parseInt((String) properties.get("MidletSuite.size"));

        String entry = SuiteManager.normalizeName(suite.getAppProperty(
            "MIDlet-Name"));
        String vendor = suite.getAppProperty("MIDlet-Vendor");

        // Skip this application itself
        if (ownName.equals(entry) && ownVendor.equals(vendor))
            return false;

        String prefix = "MidletSuite." + offset;

        String icon = suite.getAppProperty("MIDlet-Icon");

        putProperty(prefix + ".key", suite);
        putProperty(prefix + ".mname", entry);
        putProperty(prefix + ".bytes",
            Integer.toString(suite.getStorageSize()));

        String icon2 = "/img/deficon.png";

        if (icon != null)
        {
            // Only suites that declare an icon get an icon#name#vendor key. The others use the
            // default image path.
            icon2 = joinKey(icon, entry, vendor);
        }
        putProperty(prefix + ".icon", icon2);

        String id = suite.getAppProperty("EGE-GameID");
        String pmode = "unknown";

        // The game id is stored as pid. pmode is looked up only when the store value read here is
        // non-zero, and stays "unknown" otherwise. Suites without an id get pid "-1" and pmode
        // "external".
        if (id != null)
        {
            putProperty(prefix + ".pid", id);

            int key = 0;
            try
            {
                key = PhoneStore.intOf(12);
            }
            catch (StoreException iax)
            {
            }
            catch (IndexOutOfBoundsException iax)
            {
            }

            if (key != 0)
            {
                try
                {
                    pmode = PhoneStore.pidName(Integer.parseInt(id), key);
                }
                catch (NumberFormatException nfe)
                {
                }
            }
        }
        else
        {
            putProperty(prefix + ".pid", "-1");
            pmode = "external";
        }

        putProperty(prefix + ".pmode", pmode);

        // Store the MIDlets of the suite, counting from 1
        int midlet = 1;
        // MIDlet-1, MIDlet-2 and so on are read until one is missing. Each has the form
        // name,icon,class, so "Game,/g.png,com.x.Main" gives the name "Game" and the icon
        // "/g.png".
        for (String desc = suite.getAppProperty("MIDlet-1"); desc != null;
            desc = suite.getAppProperty("MIDlet-" + midlet))
        {
            int comma = desc.indexOf(',');
            putProperty(prefix + "." + midlet + ".mname", desc.substring(0, comma));
            String midletKey = icon2;
            try
            {
                // The icon is the trimmed text between the first and second comma. An empty icon,
                // or a missing second comma, keeps the suite icon.
                String midletIcon = desc.substring(comma + 1, desc.indexOf(',', comma + 1)).trim();
                if (midletIcon.length() != 0)
                {
                    midletKey = joinKey(midletIcon, entry, vendor);

                    // The first MIDlet's icon replaces the default suite icon
                    if ((midlet == 1) && (icon2 ==
                        "/img/deficon.png"))
                    {
                        putProperty(prefix + ".icon", midletKey);
                    }
                }
            }
            catch (Exception codeIgnored)
            {
            }
            putProperty(prefix + "." + midlet + ".icon", midletKey);

            midlet++;
        }

        // The MIDlet count is stored as an Integer, while MidletSuite.size is kept as a String.
        putProperty(prefix + ".size", new Integer(midlet - 1));

        // Store updated size
        putProperty("MidletSuite.size", Integer.toString(offset + 1));
        return true;
    }

    /**
     * Dynamic values served by resolveProperty, holding the MidletSuite.* and Message.* entries
     * built here as well as values stored with putProperty.
     */
    private static Hashtable properties = new Hashtable();

    /**
     * Rebuilds the suite properties from the installed suites.
     */
    static void refreshSuites()
    {
        Object[] o = getMidletSuites();
        if (o != null)
        {
            for (int i = 0; i < o.length; i++)
            {
                addSuiteIfNew(o[i]);
                Thread.yield();
            }
        }
    }

    /**
     * Removes a MIDlet suite and renumbers the following ones.
     */
    static void removeSuite(int index)
    {
        Hashtable others = new Hashtable();

        // The trailing dot keeps index 1 from also matching "MidletSuite.10.".
        String prefix = "MidletSuite." + index + ".";

        // Update size
        int c = Integer.parseInt((String) properties.remove(
            "MidletSuite.size"));
        // The size is rewritten first. Because "size" contains no further dot, the collection loop
        // below does not pick it up.
        putProperty("MidletSuite.size", Integer.toString(c - 1));

        Enumeration e = properties.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix))
            {
                properties.remove(key);
            }
            else
                if (index == c - 1) // Last one
                    continue;
            else if (key.startsWith("MidletSuite.") && key.indexOf('.', 12) > -1)
            {
                // Keep the keys of other suites to write them back renumbered
                others.put(key, properties.remove(key));
            }
        }
        if (index == c - 1) // Last one
        {
            return;
        }

        Enumeration k = others.keys();
        while (k.hasMoreElements())
        {
            String seek = (String) k.nextElement();
            int a = seek.indexOf('.', 12);

            try
            {
                // Suites above the removed index move down by one. For example, when removing 1 of
                // 3, "MidletSuite.2.mname" becomes "MidletSuite.1.mname". A key that cannot be
                // parsed triggers resetSuites.
                int val = Integer.parseInt(seek.substring(12, a));
                if (val > index)
                {
                    putProperty("MidletSuite." + (val - 1) + seek.substring(a), others.remove(
                        seek));
                }
                else
                    putProperty(seek, others.remove(seek));
            }
            catch (Exception ex)
            {
                SuiteManager.resetSuites();
                return;
            }
        }
    }

    /**
     * Rebuilds the message properties, newest key first.
     */
    static void refreshMessages()
    {
        // Clear message properties
        String prefix = "Message.";
        // All Message.* entries are removed so that no stale indices remain when there are fewer
        // messages.
        Enumeration e = properties.keys();
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();
            if (key.startsWith(prefix))
            {
                properties.remove(key);
            }
        }

        Hashtable msgs;
        try
        {
            // If the store cannot be read, the message list becomes empty instead of failing.
            msgs = PhoneStore.messages();
        }
        catch (StoreException iax)
        {
            msgs = new Hashtable();
        }

        putProperty("Message.size", new Integer(msgs.size()));
        Enumeration keys = msgs.keys();

        // Insertion sort in descending order
        Vector v = new Vector(msgs.size());

        // Each key is inserted before the first smaller one, so keys 3, 9 and 5 end up as 9, 5 and
        // 3.
        while (keys.hasMoreElements())
        {
            Integer key = (Integer) keys.nextElement();
            int ins = 0;
            for (int i = 0; i < v.size(); i++)
            {
                Integer other = (Integer) v.elementAt(i);
                if (key.intValue() > other.intValue())
                {
                    v.insertElementAt(key, i);
                    ins = 1;
                    break;
                }
            }
            if (ins == 0)
                v.addElement(key);
        }

        for (int i = 0; i < v.size(); i++)
        {
            Integer key = (Integer) v.elementAt(i);

            // Index i in MessageList and the property Message.<i>.key refer to the same message.
            MessageList.set(i, (StoreMessage) msgs.get(key));
            putProperty("Message." + i + ".key", key);
        }
    }
    private static String simMcc;
    private static String simMnc;

    private static void loadSimInfo()
    {
        // Both are vendor-specific system properties. When one is null, the next lookup reads them
        // again.
        simMcc = System.getProperty("com.sonyericsson.net.mcc");
        simMnc = System.getProperty("com.sonyericsson.net.mnc");
    }

    /**
     * Resolves a property name to its value. A "$name" part is replaced by
     * the setting of that name.
     */
    static Object resolveProperty(String property)
    {
        String key = property;

        // A "$name" part is replaced when it starts the key or follows a '.'. With the setting
        // lang="en", "text.$lang.title" becomes "text.en.title". An unknown setting leaves the key
        // unchanged.
        int dollar = key.indexOf('$');
        if (dollar != -1 && (dollar == 0 || ((dollar = key.indexOf(".$") + 1) != 0)))
        {
            int end = key.indexOf('.', dollar);
            if (end == -1)
                end = key.length();

            String entry = key.substring(dollar + 1, end);
            String real = (String) settings.get(entry);
            if (real != null)
            {
                StringBuffer sb = new StringBuffer(key.substring(0, dollar));
                sb.append(real);
                sb.append(key.substring(end));
                key = sb.toString();
            }
        }

        // Provides time as a long
        if ("time".equals(key))
            return new Long(System.currentTimeMillis());

        // These built-in keys are answered before the properties table is checked, so they cannot
        // be overridden there.
        if ("version".equals(key))
            return ArrayOps.version();

        if ("sim.mcc".equals(key))
        {
            if (simMcc == null)
                loadSimInfo(); // Lazy load
            return simMcc;
        }

        if ("sim.mnc".equals(key))
        {
            if (simMnc == null)
                loadSimInfo(); // Lazy load
            return simMnc;
        }

        if ("sim.imsicrc32".equals(key))
        {
            String number = System.getProperty("com.sonyericsson.sim.subscribernumber");
            // Returns the hashCode of the subscriber-number system property as decimal text, not
            // the number itself.
            return Integer.toString(number.hashCode());
        }

        try
        {
            if (key.startsWith("tpoa"))
            {
                // "tpoa" and "price" are followed by a numeric index. A parse or store error is
                // ignored, and the lookup continues in the properties table.
                int z = Integer.parseInt(key.substring(4));
                return PhoneStore.tpoaOf(z);
            }

            if (key.startsWith("price"))
            {
                int z = Integer.parseInt(key.substring(5));
                return PhoneStore.priceOf(z);
            }

            // Load suite icons on demand
            if (key.startsWith("MidletSuite.") && key.endsWith(".icon"))
            {
                String iconKey = (String) properties.get(key);
                if (!ResourceLoader.isLoaded(iconKey))
                {
                    // A key with '#' comes from joinKey. The icon path before it is loaded from
                    // the suite stored under <prefix>.key, where the dot after the suite number is
                    // found from index 13.
                    int i = iconKey.indexOf('#');
                    if (i != -1)
                    {
                        int a = key.indexOf('.', 13);
                        String pfx = key.substring(0, a);
                        Object suite = properties.get(pfx + ".key");
                        String name = iconKey.substring(0, i);
                        try
                        {
                            if (ResourceLoader.loadIcon(((MidletSuite) suite).getResourceAsStream(name),
                                iconKey) != null)
                            {
                                return iconKey;
                            }
                        }
                        catch (Exception e)
                        {
                        }
                        // Fall back on default icon
                        setDefaultIcon(iconKey);
                    }
                    else
                    {
                        // A plain path is the default icon, which is registered under the property
                        // key.
                        setDefaultIcon(key);
                    }
                }
                return iconKey;
            }
        }
        catch (Exception e)
        {
        }

        // Values stored with putProperty are used next. Only after that are system properties
        // consulted.
        Object res = properties.get(key);
        if (res != null)
            return res;

        // Get system value
        String real = "exception";
        try
        {
            if ("microedition.locale".equals(key))
            {
                // The locale is cut to its first two letters, so "de-DE" gives "de". A missing or
                // one-letter value gives "en".
                real = System.getProperty(key);
                if (real == null || real.length() < 2)
                    real = "en";
                if (real.length() > 2)
                    real = real.substring(0, 2);
                logDebug("microedition.locale: " + real);
                return real;
            }
            return System.getProperty(key);
        }
        catch (Exception e)
        {
            logDebug("microedition.locale: " + real);
            return null;
        }
    }

    /**
     * Puts a property. Neither key nor value may be null.
     */
    static void putProperty(String key, Object val)
    {
        // Null keys and values are reported as kind 3 with both shown in the message.
        if (key != null && val != null)
        {
            properties.put(key, val);
            return;
        }
        throw new ScriptCommand(3, "Invalid key/value (" + key + "/" + val +
            ")");
    }

    /**
     * Retrieves a value from the phone store; "" if the key is invalid.
     */
    static String getStoreValue(String key)
    {
        try
        {
            if (key.startsWith("i."))
            {
                // The index is the number between the first and second dot. For example, "i.7.x"
                // reads integer slot 7. A key without a second dot, or with a prefix other than
                // i., s. or b., returns "".
                int idx = Integer.parseInt(
                    key.substring(2).
                    substring(0, key.substring(2).indexOf('.')));
                return Integer.toString(PhoneStore.intOf(idx));
            }
            if (key.startsWith("s."))
            {
                int idx = Integer.parseInt(
                    key.substring(2).
                    substring(0, key.substring(2).indexOf('.')));
                return PhoneStore.stringOf(idx);
            }
            if (!key.startsWith("b."))
            {
                throw new Exception();
            }
            int idx = Integer.parseInt(
                key.substring(2).
                substring(0, key.substring(2).indexOf('.')));
            return PhoneStore.boolOf(idx);
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * Sets a value in the phone store. Errors are ignored.
     */
    static void setStoreValue(String key, String value)
    {
        try
        {
            if (key.startsWith("i."))
            {
                int idx = Integer.parseInt(
                    key.substring(2).
                    substring(0, key.substring(2).indexOf('.')));
                // For "i." keys, the value must parse as an int. A failure is ignored like every
                // other error here.
                PhoneStore.setInt(idx, Integer.parseInt(value));
                return;
            }
            if (key.startsWith("s."))
            {
                int idx = Integer.parseInt(
                    key.substring(2).
                    substring(0, key.substring(2).indexOf('.')));
                PhoneStore.setString(idx, value);
                return;
            }
            if (key.startsWith("b."))
            {
                int idx = Integer.parseInt(
                    key.substring(2).
                    substring(0, key.substring(2).indexOf('.')));

                // A "b." key stores the parsed message as a new record at that index.
                PhoneStore.addRecord(new StoreRecord(idx,
                    StoreMessage.fromString(value)));

                // Writing index 54 also reloads the messages and rebuilds the Message.*
                // properties.
                if (idx == 54)
                {
                    // Refresh message variables
                    PhoneStore.messages();
                    refreshMessages();
                }
            }
            return;
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Debug output is disabled; the message is only built.
     */
    private static void logDebug(String s)
    {
        new StringBuffer().append("[MidcException] ").append(s).toString();
    }
}
