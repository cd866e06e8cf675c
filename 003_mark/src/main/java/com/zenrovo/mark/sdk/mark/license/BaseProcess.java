/*
 * Base for one-time initialisation steps that LibraryInit runs through init. Each instance carries
 * its own ConvertCallback, while the isFirst flag is static and shared by every subclass.
 */
package com.zenrovo.mark.sdk.mark.license;

import com.yh.zenrovo.agent.ConvertCallback;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class BaseProcess {
    public static final Object LOCK = new Object();

    /**
     * 是否初始化
     */
    private static AtomicBoolean isFirst = new AtomicBoolean(false);

    public static synchronized boolean isFirst() {
        return isFirst.get();
    }

    /**
     * Synchronized on the class, like isFirst(), on top of the atomic flag.
     */
    public static synchronized void setFirst(boolean isFirst) {
        BaseProcess.isFirst.set(isFirst);
    }

    private ConvertCallback convertCallback;

    public void setConvertCallback(ConvertCallback convertCallback) {
        this.convertCallback = convertCallback;
    }

    public ConvertCallback getConvertCallback() {
        return convertCallback;
    }

    /**
     * 初始化方法
     */
    public abstract void init();
}
