/*
 * JavaMail calls getPasswordAuthentication when a session built with this authenticator needs
 * credentials. Each call returns a new PasswordAuthentication made from the name and password
 * fixed at construction.
 */
package com.priberel.teacher.ui.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 用邮箱帐号和密码进行邮件服务器认证
 */
public class MyAuthenticator extends Authenticator {
    private String userName;
    private String password;

    public MyAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, password);
    }
}
