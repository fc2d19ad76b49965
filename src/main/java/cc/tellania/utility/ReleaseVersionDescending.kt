/*
 * Orders releases by versionCode from highest to lowest, so 12 sorts before 9.
 */
package cc.tellania.utility

import cc.tellania.utility.domain.FirmwareRelease

class ReleaseVersionDescending : Comparator<FirmwareRelease> {
    override fun compare(a: FirmwareRelease, b: FirmwareRelease): Int = compareValues(b.versionCode, a.versionCode)
}
