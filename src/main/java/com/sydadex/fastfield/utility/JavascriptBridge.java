package com.sydadex.fastfield.utility;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

/**
 * Runs the rule and calculation scripts in Rhino. setup() enters a Context on the calling thread
 * and loads a script, execute() calls one of its functions by name, and teardown() leaves the
 * Context again. Scripts run interpreted, as Android cannot load generated classes.
 */
public class JavascriptBridge {

    private static final String TAG = "JavascriptBridge";

    private Context mContext;
    private Scriptable mScope;

    /**
     * A script that fails to load is logged, and the functions it would have defined are then
     * missing for execute().
     */
    public void setup(String script) {
        mContext = Context.enter();
        mContext.setOptimizationLevel(-1);
        mScope = mContext.initStandardObjects();
        try {
            mContext.evaluateString(mScope, script, TAG, 1, null);
        } catch (RhinoException e) {
            Utilities.logError(TAG, String.format("setup() : %s", e.getMessage()));
        }
    }

    /**
     * Calls the named function of the loaded script with no arguments. Strings come back as
     * String, numbers as Double, and arrays as NativeArray. A missing function or a script error
     * gives Undefined.
     */
    public Object execute(String functionName) {
        try {
            Object function = mScope.get(functionName, mScope);
            if (function instanceof Function) {
                return toJava(((Function) function).call(mContext, mScope, mScope, new Object[0]));
            }
            Utilities.logError(TAG, String.format("execute() : no function '%s'", functionName));
        } catch (RhinoException e) {
            Utilities.logError(TAG, String.format("execute() : %s; %s", functionName, e.getMessage()));
        }
        return Undefined.instance;
    }

    /**
     * Loads the script, calls the named function and leaves the Context, all in one call.
     */
    public Object evaluateScript(String script, String functionName) {
        setup(script);
        try {
            return execute(functionName);
        } finally {
            teardown();
        }
    }

    public void teardown() {
        Context.exit();
        mContext = null;
        mScope = null;
    }

    private static Object toJava(Object result) {
        if (result instanceof CharSequence) {
            return result.toString();
        }
        if (result instanceof Number) {
            return ((Number) result).doubleValue();
        }
        return result;
    }
}
