package com.alrivik.t2minidisplay;

import com.facebook.react.ReactPackage;

/**
 * Its module is not part of this source, so the package registers none.
 */
public class T2MiniDisplayPackage implements ReactPackage {
}
