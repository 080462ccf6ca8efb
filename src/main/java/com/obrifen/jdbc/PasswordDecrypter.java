package com.obrifen.jdbc;

/**
 * Provide a password decrypter.
 */
public interface PasswordDecrypter {

    /**
     * @param encryptPwd
     *            the encrypted password.
     * @return plain text password.
     */
    String decrypt(String encryptPwd);
}
