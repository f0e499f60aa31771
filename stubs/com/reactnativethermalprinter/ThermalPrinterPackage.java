// Stand-in for react-native-thermal-printer: its module needs an ESC/POS library that no registry here serves,
// so the package registers no module.
package com.reactnativethermalprinter;

import com.facebook.react.ReactPackage;

public class ThermalPrinterPackage implements ReactPackage {
}
