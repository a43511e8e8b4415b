/*
 * Stand-in for com.squareup.duktape.Duktape: the served package carries only Android native
 * libraries, which do not load on the JVM. It hands the script to Rhino (interpreted mode) and
 * answers the script's value as text, the way the callers use it; an undefined or null value
 * answers null. Script errors are thrown.
 */
package com.squareup.duktape;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.Undefined;

import java.io.Closeable;

public final class Duktape implements Closeable {
    private Scriptable scope;

    private Duktape(Scriptable scope) {
        this.scope = scope;
    }

    public static Duktape create() {
        Context cx = enter();
        try {
            return new Duktape(cx.initStandardObjects());
        } finally {
            Context.exit();
        }
    }

    public synchronized String evaluate(String script) {
        if (scope == null) {
            throw new IllegalStateException("closed");
        }
        Context cx = enter();
        try {
            Object result = cx.evaluateString(scope, script, "?", 1, null);
            if (result == null || result instanceof Undefined) {
                return null;
            }
            return Context.toString(result);
        } finally {
            Context.exit();
        }
    }

    @Override
    public synchronized void close() {
        scope = null;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }
}
