package com.obrifen.jdbc.config;

import com.obrifen.jdbc.PasswordDecrypter;

/** A test decrypter: the "encrypted" password is the plain one reversed. */
public class ReversingDecrypter implements PasswordDecrypter {

    @Override
    public String decrypt(String encryptPwd) {
        return new StringBuilder(encryptPwd).reverse().toString();
    }
}
