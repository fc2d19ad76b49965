package cc.tellania.utility

import android.app.Application
import cc.tellania.utility.ble.NativeBleCentral
import cc.tellania.utility.data.DeviceStore
import cc.tellania.utility.data.PreferenceStore
import cc.tellania.utility.dfu.DfuManager
import cc.tellania.utility.network.CatalogClient
import cc.tellania.utility.network.TellaniaApiConfig

/** Creates and holds the app's single BLE central, stores, catalog client and DFU manager. */
class TellaniaApplication : Application() {
    lateinit var ble: NativeBleCentral
    lateinit var devices: DeviceStore
    lateinit var preferences: PreferenceStore
    lateinit var catalog: CatalogClient
    lateinit var dfu: DfuManager

    override fun onCreate() {
        super.onCreate()
        ble = NativeBleCentral(this)
        devices = DeviceStore(this)
        preferences = PreferenceStore(this)
        // System properties point the app at another catalog server, such as a local one.
        catalog = CatalogClient(
            baseUrl = System.getProperty("tellania.api.url", TellaniaApiConfig.API_URL),
            apiKey = System.getProperty("tellania.api.key", TellaniaApiConfig.API_KEY),
            fileViewUrl = System.getProperty("tellania.file.url", TellaniaApiConfig.FILE_VIEW_URL),
        )
        dfu = DfuManager(this, catalog)
    }
}
