package com.alrivik.adyen;

import com.facebook.react.ReactPackage;

/**
 * Its module is not part of this source, so the package registers none.
 */
public class AdyenPackage implements ReactPackage {
}
