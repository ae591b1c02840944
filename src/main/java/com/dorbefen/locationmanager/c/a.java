/*
 * Holds a named, typed data entry whose current value starts as the given data and can be read or
 * replaced later, plus optional extras.
 */
package com.dorbefen.locationmanager.c;

import androidx.annotation.Nullable;

class a {
    public static final int a = 0;
    public static final int b = 1;
    public static final int c = 2;
    public static final int d = 3;
    public static final int e = 4;
    public static final int f = 5;
    public static final int g = 6;

    public int h;
    public String i;
    public Object j;
    public Object l;
    public String m = null;
    public Boolean n = false;
    public Boolean o = false;

    public Object k;

    public a(String name, int type, Object data) {
        a(name, type, data);
    }
    /**
     * Null arguments keep the defaults: label null, both flags false, k unset.
     */
    public a(String name, int type, Object data, @Nullable Object extra, @Nullable String label, @Nullable Boolean enabled, @Nullable Boolean persistent) {
        a(name, type, data);
        this.m = label;
        if (enabled != null) { this.n = enabled; }
        if (persistent != null) { this.o = persistent; }
        if (extra != null) { this.k = extra; }
    }
    /**
     * Both constructors share this setup. l starts as the data object, and a(Object) replaces only
     * l, so j keeps the constructor's value while a() returns the current one.
     */
    private void a(String name, int type, Object data) {
        this.i = name;
        this.h = type;
        this.j = data;
        l = this.j;
    }
    public Object a() {
        return l;
    }
    public void a(Object value) {
        this.l = value;
    }
}
