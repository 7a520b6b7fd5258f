/*
 * Holds the server address strings for the dev and production hosts. These are full domain URLs,
 * bare host names, site-relative paths and complete push-service URLs.
 */
package com.renlelio;

/**
 * Server URL
 */
public enum ServerEndpoint {
    APP_DOMAIN("http://www.brand-shop.example"),
    DEV_DOMAIN("http://dev.brand-shop.example"),
    /**
     * These entries have no scheme. DEV_REDIRECT_SITE holds the same host as REDIRECT_SITE.
     */
    REDIRECT_SITE("www.brand-shop.example"),
    DEV_REDIRECT_SITE("www.brand-shop.example"),
    /**
     * Paths starting with / carry no host, so a domain has to be put in front of them.
     */
    INDEX("/m/index.jsp"),
    SETTING("/m/app/set.jsp"),
    INTRO("/push/intro.jsp"),
    VERSION_CHECK("/push/appVersionCheck.jsp"),    // 버전 체크 조회 주소

    DEV_PUSH_REGIST("http://dev.brand-shop.example/push/regist.jsp"),
    DEV_PUSH_RECEIVE("http://dev.brand-shop.example/push/receive.jsp"),
    DEV_PUSH_REDIRECT("http://dev.brand-shop.example/push/redirect.jsp"),

    PUSH_REGIST("http://www.brand-shop.example/push/regist.jsp"),
    PUSH_RECEIVE("http://www.brand-shop.example/push/receive.jsp"),
    PUSH_REDIRECT("http://www.brand-shop.example/push/redirect.jsp")
    ;

    private String value;

    /**
     * 생성자
     *
     * @param value Server Url
     */
    ServerEndpoint(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
