package com.huawei.hms.push;

/** Stand-in for Huawei's push messaging (not served here), present so that push can be chosen. */
public class HmsMessaging {
}
