package com.jalribex.license.sdk;

import de.schlichtherle.license.KeyStoreParam;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Key store parameters read from a file on disk instead of a classpath resource.
 */
public class FileKeyStoreParam implements KeyStoreParam {
    private final String alias;
    private final String storePwd;
    private final String keyPwd;
    private File file;

    /**
     * Creates new instance of this class.
     *
     * @param alias    the alias of the private key entry in the key store.
     * @param storePwd the password to access the key store.
     * @param keyPwd   the password to access the private key.
     * @param file     the key store file.
     */
    public FileKeyStoreParam(String alias, String storePwd, String keyPwd, File file) {
        this.alias = alias;
        this.storePwd = storePwd;
        this.keyPwd = keyPwd;
        this.file = file;
    }

    @Override
    public InputStream getStream() throws IOException {
        // Opens a new stream on every call and leaves closing it to the caller. Fails with an
        // exception if the file is missing or unreadable.
        return new FileInputStream(file);
    }
    @Override
    public String getAlias() {
        return alias;
    }

    @Override
    public String getStorePwd() {
        return storePwd;
    }

    @Override
    public String getKeyPwd() {
        return keyPwd;
    }

}
