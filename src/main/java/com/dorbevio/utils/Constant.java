/*
 * Static, process-wide holder of the last login's notices.
 */
package com.dorbevio.utils;

import com.dorbevio.model.NoticeBean;

import java.util.List;

public class Constant {

    /**
     * Notices of the last login, for screens that show them.
     */
    public static List<NoticeBean> NOTICES;
}
