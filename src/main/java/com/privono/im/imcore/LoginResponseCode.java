/*
 * Holds the three negative login-failure codes, each paired with a string constant spelled the
 * same as its name, such as KICKED with KICKED_STRING.
 */
package com.privono.im.imcore;

/**
 * 登录应答的失败码；其它应答码即登录成功（服务器回 IMEventConfig.FS_LOGIN_SUCCESS）。
 */
public class LoginResponseCode {

    public static final int KICKED = -1003;//被踢下线
    public static final int TOKEN_INVALID = -1001;//token 无效
    public static final int LOGIN_ERROR = -1002;//登录失败

    public static final String KICKED_STRING = "KICKED";
    public static final String TOKEN_INVALID_STRING = "TOKEN_INVALID";
    public static final String LOGIN_ERROR_STRING = "LOGIN_ERROR";
}
