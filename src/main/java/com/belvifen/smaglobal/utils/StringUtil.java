/*
 * Static helpers for null-tolerant string defaults, HTML conversion, format checks and Map-to-JSON
 * conversion; none of them keep state.
 */
package com.belvifen.smaglobal.utils;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StringUtil {

    /**
     * evl이 null 또는 빈 문자열일때 "" 로 처리
     */
    public static String evl(String str) {
        if(str == null || "".equals(str)) {
            return "";
        } else {
            return str;
        }
    }

    /**
     * Unlike nvl, also replaces "" and "null" in any letter case with result.
     */
    public static String evl(String str, String result) {
        if(str == null || "".equals(str) || "null".equals(str.toLowerCase())) {
            return result;
        } else {
            return str;
        }
    }

    /**
     * Treats "null" and "empty" in any letter case as empty, along with null and "".
     */
    public static boolean isEmpty(String str) {
        if(str == null || "".equals(str) || "null".equals(str.toLowerCase()) || "empty".equals(str.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Only null and "null" in any case are replaced; "" is returned unchanged.
     */
    public static String nvl(String str, String result) {
        if(str == null || "null".equals(str.toLowerCase())) {
            return result;
        } else {
            return str;
        }
    }

    public static String nvl(String str) {
        if(str == null) {
            return "";
        } else {
            return str;
        }
    }

    /**
     * Returns null for null input; on API 24 and above it uses legacy mode, because the
     * one-argument form is deprecated there.
     */
    public static Spanned changeStringFromHtml(String str) {
        Spanned spanned = null;
        if(str != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                spanned = Html.fromHtml(str, Html.FROM_HTML_MODE_LEGACY);
            } else {
                spanned = Html.fromHtml(str);
            }
        }

        return spanned;
    }

    /**
     * 이메일 유효성 체크
     */
    public static boolean isValidEmail(String email) {
        String regex = "[\\w\\~\\-\\.]+@[\\w\\~\\-]+(\\.[\\w\\~\\-]+)+";
        String input = email.trim();

        if (Pattern.matches(regex, input)) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * 4자리 인증번호 유효성 체크
     */
    public static boolean isValidAuthNum(String authNum) {
        // Exactly four ASCII digits: "0123" passes, while "12a4" and "123" fail.
        if (authNum == null || authNum.length() != 4) {
            return false;
        }
        if (isDigits(authNum) == false) {
            return false;
        }
        return true;
    }

    public static boolean isDigits(String s) {
        // \d+ needs at least one digit, so "" gives false; without Unicode flags, \d matches only
        // 0-9.
        return s != null && s.matches("\\d+");
    }

    /**
     * Returns null for a null map or when conversion throws; otherwise returns the entries as a
     * JSON object string.
     */
    public static String toString(Map<String, String> map) {
        String jsonData = null;
        if(map != null) {
            try {
                JSONObject jsonObject = new JSONObject(map);
                jsonData = jsonObject.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return jsonData;
    }
}
