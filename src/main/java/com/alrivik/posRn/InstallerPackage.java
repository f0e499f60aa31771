package com.alrivik.posRn;

import com.facebook.react.ReactPackage;

/**
 * Its module is not part of this source, so the package registers none.
 */
public class InstallerPackage implements ReactPackage {
}
