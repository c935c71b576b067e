/*
 * Baidu location SDK callback whose empty onReceiveLocation ignores every delivered fix.
 */
package com.priberel.teacher.util;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;

public class AutoLocationListener implements BDLocationListener {

    @Override
    public void onReceiveLocation(final BDLocation location) {
    }
}
