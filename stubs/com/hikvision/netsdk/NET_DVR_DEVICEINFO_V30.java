// Stand-in for the Hikvision device network SDK (com.hikvision.netsdk), which Maven Central does
// not serve: the device description a login fills in. The app reads none of it.
package com.hikvision.netsdk;

public class NET_DVR_DEVICEINFO_V30 {
}
