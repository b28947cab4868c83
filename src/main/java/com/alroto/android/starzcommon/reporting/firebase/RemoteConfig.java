package com.alroto.android.starzcommon.reporting.firebase;

import ac.d_2;
import ac.g_2;

import android.text.TextUtils;

import com.google.firebase.messaging.i_2;
import com.alroto.android.starzcommon.util.AppUtil;

import app.dispatch.MultiCallbackAdapter;

import eb.h_2;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import w7.Task;
import w7.x_2;

/**
 * Reads remote configuration values and drives the fetch cycle that reports to a single listener.
 */
public final class RemoteConfig {
    public interface RemoteConfigListener {
        void onFirebaseRemoteConfig(boolean isInit, RemoteConfig config, Exception e);
        Map<String, String> getConcerns();
    }

    public String configVersion;
    public RemoteConfigListener listener;
    public final Map<String, Object> values;

    /**
     * The given map is stored as is, not copied, so later changes by the caller show here.
     */
    public RemoteConfig(HashMap values) {
        AppUtil.describeObject(this);
        this.values = values;
    }

    /**
     * Checks valueStore.c first, then valueStore.d. In each, only a value matching the true or
     * false pattern counts, and anything else falls through. With no usable value in either, the
     * result is false.
     */
    public static boolean getBoolean(String key) {
        String typeName = "Boolean";
        zb.a_2 provider = zb.a_2.d();
        g_2 valueStore = provider.g;
        d_2 configSource = valueStore.c;

        // look in the active values first, then in the defaults
        String value = g_2.e(configSource, key);
        Pattern pattern_true = g_2.e;
        Pattern pattern_false = g_2.f;

        if (value != null) {
            if (pattern_true.matcher(value).matches()) {
                valueStore.b(g_2.c(configSource), key);
                return true;

            } else if (pattern_false.matcher(value).matches()) {
                valueStore.b(g_2.c(configSource), key);
                return false;

            }
        }

        configSource = valueStore.d;
        value = g_2.e(configSource, key);

        if (value != null) {
            if (pattern_true.matcher(value).matches()) {
                return true;

            } else if (pattern_false.matcher(value).matches()) {
                return false;

            }
        }

        String.format("No value of type '%s' exists for parameter key '%s'.", typeName, key);
        boolean newValue = false;
        return newValue;
    }

    /**
     * Same two-source order as getBoolean, but any non-null value is returned. A key missing from
     * both yields an empty string, which looks the same as a stored empty value.
     */
    public final String getString(String key) {
        String typeName = "String";
        zb.a_2 provider = zb.a_2.d();
        g_2 valueStore = provider.g;
        d_2 source = valueStore.c;
        String value = g_2.e(source, key);

        if (value != null) {
            valueStore.b(g_2.c(source), key);

        } else {
            source = valueStore.d;
            value = g_2.e(source, key);

            if (value == null) {
                String.format("No value of type '%s' exists for parameter key '%s'.", typeName, key);
                value = "";
            }

        }

        return value;
    }

    /**
     * configVersion takes the task result when it was empty and the result is not. Once set, it
     * follows any differing result, including null. While it stays empty, the listener is told
     * with isInit true and then dropped, so no further fetch starts.
     */
    public final void onFetchComplete(Task<h_2> bgFetchTask) {
        String str = null;
        if (bgFetchTask != null && bgFetchTask.n() && bgFetchTask.j() != null) {
            str = bgFetchTask.j().a();
        }

        if (TextUtils.isEmpty(this.configVersion) && !TextUtils.isEmpty(str)) {
            this.configVersion = str;

        } else {
            String strTemp = this.configVersion;

            if (strTemp != null) {
                if (!strTemp.equals(str)) {
                    this.configVersion = str;
                }
            }

        }

        if (TextUtils.isEmpty(this.configVersion)) {
            synchronized (this) {
                bgFetchTask.i();
                listener.onFirebaseRemoteConfig(true, this, bgFetchTask.i());
                listener = null;
            }
        }

        if (listener == null) {
            Objects.toString(listener);
            Objects.toString(bgFetchTask);
            if (bgFetchTask != null) {
                bgFetchTask.i();
            }
        } else {
            // A listener is still attached, so another fetch round is scheduled; debug builds pass
            // 60 to the settings builder.
            zb.b_2.a_2 builder = new zb.b_2.a_2();
            if (AppUtil.isDebug) {
                builder.a(60L);
            }

            zb.b_2 settings = new zb.b_2(builder);
            zb.a_2 provider = zb.a_2.d();
            i_2 callable = new i_2(provider, 1, settings);
            x_2 forwardedTask = w7.i_2.c(provider.b, callable);
            MultiCallbackAdapter bgLogic = new MultiCallbackAdapter(19, this);
            forwardedTask.c(bgLogic);

            Objects.toString(listener);
            Objects.toString(bgFetchTask);
            Objects.toString(forwardedTask);
        }
    }

    /**
     * The current value of each named parameter, in the given order, so a listener can report the
     * values it depends on.
     */
    public final Map<String, String> addConcern(String[] names) {
        Map<String, String> concerns = new java.util.LinkedHashMap<String, String>();
        for (String name : names) {
            concerns.put(name, getString(name));
        }
        return concerns;
    }

    /**
     * True only while a listener is attached. It turns false once onFetchComplete has told the
     * listener and cleared it under the same lock.
     */
    public final boolean isReady() {
        boolean ready = false;
        synchronized (this) {
            if (listener != null) ready = true;
        }
        return ready;
    }
}
