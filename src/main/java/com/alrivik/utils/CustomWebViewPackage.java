package com.alrivik.utils;

import com.facebook.react.ReactPackage;

/**
 * Its module is not part of this source, so the package registers none.
 */
public class CustomWebViewPackage implements ReactPackage {
}
