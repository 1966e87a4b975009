/*
 * Parses RD service XML replies into DeviceInfo, RDServiceInfo and CaptureResponse. Each parse
 * returns a fallback instead of throwing: null for RDService and PidData, and an all-empty
 * DeviceInfo for DeviceInfo. formatRawXml flattens the PID XML before it is passed on.
 */
package com.lordafen.scandata.xml

import com.lordafen.scandata.CaptureResponse
import com.lordafen.scandata.DeviceInfo
import com.lordafen.scandata.RDServiceInfo
import org.w3c.dom.Element
import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.xml.sax.InputSource

/** Reads the XML replies of an RD service app. */
class SplitXML {

    /** The RDService element's status and info; null when the text is no RDService XML. */
    fun splitRDServiceInfo(xml: String): RDServiceInfo? {
        // Attributes that are missing come back as "", because getAttribute never returns null.
        val root = parse(xml, "RDService") ?: return null
        return RDServiceInfo(root.getAttribute("status"), root.getAttribute("info"))
    }

    /** The DeviceInfo element's attributes; all empty when the text is no DeviceInfo XML. */
    fun splitDeviceInfo(xml: String?): DeviceInfo {
        val root = parse(xml, "DeviceInfo") ?: return DeviceInfo()
        return DeviceInfo(
            root.getAttribute("dpId"), root.getAttribute("rdsId"), root.getAttribute("rdsVer"),
            root.getAttribute("mi"), root.getAttribute("mc"), root.getAttribute("dc")
        )
    }

    /** Resp's errInfo and the texts of Skey, Hmac and Data; null when the text is no PidData XML. */
    fun splitCaptureResponse(xml: String?): CaptureResponse? {
        val root = parse(xml, "PidData") ?: return null
        // Takes the first matching element anywhere under the root. A missing tag gives "", so
        // `<PidData><Data>x</Data></PidData>` gives piddata "x" with an empty sessionKey and hmac.
        fun text(tag: String) = root.getElementsByTagName(tag).item(0)?.textContent ?: ""
        // A reply without Resp gives an errInfo of "" instead of failing.
        val resp = root.getElementsByTagName("Resp").item(0) as Element?
        return CaptureResponse(text("Skey"), text("Hmac"), text("Data"), resp?.getAttribute("errInfo") ?: "")
    }

    private fun parse(xml: String?, rootTag: String): Element? {
        if (xml == null) return null
        return try {
            // The text is trimmed first, because whitespace before an XML declaration makes the
            // parser reject the document.
            val root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(InputSource(StringReader(xml.trim()))).documentElement
            // A well-formed document with another root, such as `<Other/>`, is treated the same as
            // unreadable text.
            if (root.tagName == rootTag) root else null
        } catch (e: Exception) {
            // Every parse failure becomes null, so callers only need to handle the fallback.
            null
        }
    }

    companion object {
        /** The XML on one line: the whitespace between tags removed. */
        @JvmStatic
        fun formatRawXml(xml: String?): String = xml.orEmpty().trim().replace(Regex(">\\s+<"), "><")
    }
}
