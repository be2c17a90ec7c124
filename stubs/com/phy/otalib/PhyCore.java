// Stand-in for the chip maker's OTA library class; the module only declares a field of this type.
package com.phy.otalib;

public class PhyCore {
}
