/*
 * Stand-in for the native map-update engine library libnds_lib_interface_entrynavi.so, which
 * can't be had here. NdsUpdateManager loads it first, as it would load the real one; the work
 * of the engine is done by com.priratia.standin.nds.NdsEngine (stubs/), which the stand-in
 * libNdsIuInterface.so calls, so this library holds nothing else.
 */
int nds_lib_interface_entrynavi_stand_in(void) {
    return 0;
}
