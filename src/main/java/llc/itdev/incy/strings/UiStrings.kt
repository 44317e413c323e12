/*
 * Declares the user-facing texts behind one interface, so a single implementing object can supply
 * every label for one language. Members with bodies return fixed English and may be kept or
 * overridden, while members without bodies have no text here, so every concrete implementation
 * must provide each of them to compile. connectionStatus is the only member shown that chooses its
 * text by branching. It matches the state string exactly, so an unknown or differently cased state
 * such as "connected" reads as "Disconnected". Both default format strings carry exactly one %s
 * for the caller to fill.
 */
package llc.itdev.incy.strings

/**
 * An implementation that overrides only the abstract members keeps English for every default here,
 * so a translated implementation shows mixed languages unless it also overrides the bodies it
 * needs.
 */
interface UiStrings {
    /**
     * Returns the same literal on every call; an override replaces it for that implementation
     * only, and other implementations keep the English text.
     */
    fun getSearchHint(): String = "Text, IP or domain"

    fun getAllLabel(): String = "All"

    fun getCoreLabel(): String = "Core"

    fun getNetworkLabel(): String = "Network"

    fun getNoMatchingEntries(): String = "No matching entries"

    fun copyMatches(): String = "Copy matches"

    fun exportAll(): String = "Export all"

    fun getLatestEntriesHint(): String = "Latest entries in the selected file"

    fun clearSearch(): String = "Clear search"

    /**
     * From here on, a property without an initializer is abstract. Each concrete implementing
     * class needs an override val for it, and adding another one to this interface stops every
     * existing implementation compiling until it supplies the new text.
     */
    val logsTitle: String
    val logClearLabel: String
    val logCloseLabel: String
    val logClearedMessage: String
    /**
     * Unlike the two default format strings near the end, no pattern is given here, so the
     * placeholders it holds are set by each implementation and must match how the caller fills
     * them.
     */
    val logExportedFormat: String
    val logExportFailedMessage: String
    val logExportFolderTitle: String
    val logEmptyHint: String
    /**
     * Numbered names say nothing about their text. What each must hold is fixed only by where it
     * is read, so renumbering or reordering them swaps texts silently between the places that read
     * them.
     */
    val logText9: String
    val logText10: String
    val logText11: String
    val logText12: String
    val logText13: String
    val logText14: String
    val logText15: String
    val logText16: String
    val logText17: String
    val logText18: String
    val logText19: String
    val logText20: String

    /** Describes a connection state, with the server name when connected and the error when failed. */
    fun connectionStatus(state: String, serverName: String?, error: String?): String =
        when (state) {
            "CONNECTED" -> if (serverName != null) "Connected to $serverName" else "Connected"
            "RECONNECTING" -> "Reconnecting"
            "DISCONNECTING" -> "Disconnecting"
            "CONNECTING" -> "Connecting"
            "ERROR" -> if (error != null) "Connection error: $error" else "Connection error"
            else -> "Disconnected"
        }

    fun getConnectToggleHint(): String = "Connect or disconnect the VPN"

    fun getServerListTitle(): String = "Server list"

    /**
     * Unlike the other labels it is a single lowercase word with no count, so any plural or
     * capitalised form has to be produced outside this member.
     */
    fun getServerWord(): String = "server"

    /**
     * Nine abstract server texts follow, serverText1 to serverText9, with no defaults, so each
     * implementation supplies all nine.
     */
    val serverText1: String
    val serverText2: String
    val serverText3: String
    val serverText4: String
    val serverText5: String
    val serverText6: String
    val serverText7: String
    val serverText8: String
    val serverText9: String

    /**
     * The three update results that follow are fixed English with no placeholder, so none of them
     * can name the subscription or the cause of an error.
     */
    fun getSubscriptionUpdated(): String = "Subscription updated"

    fun getAlreadyUpToDate(): String = "Already up to date"

    fun getUpdateError(): String = "Update error"

    /**
     * The subscription texts run from 1 to 89 across three blocks split by two abstract functions.
     * Numbering continues over each split, so a new entry needs an unused number rather than a
     * shift of the later ones.
     */
    val subscriptionText1: String
    val subscriptionText2: String
    val subscriptionText3: String
    val subscriptionText4: String
    val subscriptionText5: String
    val subscriptionText6: String
    val subscriptionText7: String
    val subscriptionText8: String
    val subscriptionText9: String
    val subscriptionText10: String
    val subscriptionText11: String
    val subscriptionText12: String
    val subscriptionText13: String
    val subscriptionText14: String
    val subscriptionText15: String
    val subscriptionText16: String
    val subscriptionText17: String
    val subscriptionText18: String
    val subscriptionText19: String
    val subscriptionText20: String

    /**
     * Takes two Int values and has no default, so each implementation decides where both numbers
     * appear and how zero or one should read in its language.
     */
    fun subscriptionCountText(first: Int, second: Int): String

    /**
     * Numbering resumes at 21 after subscriptionCountText.
     */
    val subscriptionText21: String
    val subscriptionText22: String
    val subscriptionText23: String
    val subscriptionText24: String
    val subscriptionText25: String
    val subscriptionText26: String
    val subscriptionText27: String
    val subscriptionText28: String
    val subscriptionText29: String
    val subscriptionText30: String
    val subscriptionText31: String
    val subscriptionText32: String
    val subscriptionText33: String
    val subscriptionText34: String
    val subscriptionText35: String
    val subscriptionText36: String
    val subscriptionText37: String
    val subscriptionText38: String
    val subscriptionText39: String
    val subscriptionText40: String
    val subscriptionText41: String
    val subscriptionText42: String
    val subscriptionText43: String
    val subscriptionText44: String
    val subscriptionText45: String
    val subscriptionText46: String
    val subscriptionText47: String
    val subscriptionText48: String
    val subscriptionText49: String
    val subscriptionText50: String
    val subscriptionText51: String
    val subscriptionText52: String
    val subscriptionText53: String
    val subscriptionText54: String
    val subscriptionText55: String
    val subscriptionText56: String
    val subscriptionText57: String
    val subscriptionText58: String
    val subscriptionText59: String
    val subscriptionText60: String
    val subscriptionText61: String
    val subscriptionText62: String
    val subscriptionText63: String
    val subscriptionText64: String
    val subscriptionText65: String
    val subscriptionText66: String
    val subscriptionText67: String
    val subscriptionText68: String
    val subscriptionText69: String
    val subscriptionText70: String
    val subscriptionText71: String
    val subscriptionText72: String
    val subscriptionText73: String
    val subscriptionText74: String
    val subscriptionText75: String
    val subscriptionText76: String
    val subscriptionText77: String
    val subscriptionText78: String

    /**
     * Builds text around one caller string and has no default, so each implementation decides
     * where the value sits and how an empty value reads.
     */
    fun subscriptionMessage(value: String): String

    /**
     * Numbering resumes at 79 after subscriptionMessage; nothing in the interface checks that the
     * numbers stay continuous.
     */
    val subscriptionText79: String
    val subscriptionText80: String
    val subscriptionText81: String
    val subscriptionText82: String
    val subscriptionText83: String
    val subscriptionText84: String
    val subscriptionText85: String
    val subscriptionText86: String
    val subscriptionText87: String
    val subscriptionText88: String
    val subscriptionText89: String

    /**
     * A fixed message with no placeholder, so the reason a reset failed cannot be passed through
     * it.
     */
    fun getCouldNotResetKillSwitch(): String = "Could not reset Kill Switch"

    /**
     * 107 abstract settings texts follow, settingsText1 to settingsText107, each required from
     * every concrete implementation.
     */
    val settingsText1: String
    val settingsText2: String
    val settingsText3: String
    val settingsText4: String
    val settingsText5: String
    val settingsText6: String
    val settingsText7: String
    val settingsText8: String
    val settingsText9: String
    val settingsText10: String
    val settingsText11: String
    val settingsText12: String
    val settingsText13: String
    val settingsText14: String
    val settingsText15: String
    val settingsText16: String
    val settingsText17: String
    val settingsText18: String
    val settingsText19: String
    val settingsText20: String
    val settingsText21: String
    val settingsText22: String
    val settingsText23: String
    val settingsText24: String
    val settingsText25: String
    val settingsText26: String
    val settingsText27: String
    val settingsText28: String
    val settingsText29: String
    val settingsText30: String
    val settingsText31: String
    val settingsText32: String
    val settingsText33: String
    val settingsText34: String
    val settingsText35: String
    val settingsText36: String
    val settingsText37: String
    val settingsText38: String
    val settingsText39: String
    val settingsText40: String
    val settingsText41: String
    val settingsText42: String
    val settingsText43: String
    val settingsText44: String
    val settingsText45: String
    val settingsText46: String
    val settingsText47: String
    val settingsText48: String
    val settingsText49: String
    val settingsText50: String
    val settingsText51: String
    val settingsText52: String
    val settingsText53: String
    val settingsText54: String
    val settingsText55: String
    val settingsText56: String
    val settingsText57: String
    val settingsText58: String
    val settingsText59: String
    val settingsText60: String
    val settingsText61: String
    val settingsText62: String
    val settingsText63: String
    val settingsText64: String
    val settingsText65: String
    val settingsText66: String
    val settingsText67: String
    val settingsText68: String
    val settingsText69: String
    val settingsText70: String
    val settingsText71: String
    val settingsText72: String
    val settingsText73: String
    val settingsText74: String
    val settingsText75: String
    val settingsText76: String
    val settingsText77: String
    val settingsText78: String
    val settingsText79: String
    val settingsText80: String
    val settingsText81: String
    val settingsText82: String
    val settingsText83: String
    val settingsText84: String
    val settingsText85: String
    val settingsText86: String
    val settingsText87: String
    val settingsText88: String
    val settingsText89: String
    val settingsText90: String
    val settingsText91: String
    val settingsText92: String
    val settingsText93: String
    val settingsText94: String
    val settingsText95: String
    val settingsText96: String
    val settingsText97: String
    val settingsText98: String
    val settingsText99: String
    val settingsText100: String
    val settingsText101: String
    val settingsText102: String
    val settingsText103: String
    val settingsText104: String
    val settingsText105: String
    val settingsText106: String
    val settingsText107: String

    /**
     * Title and hint form a pair. An implementation that overrides one should override the other
     * too, or the two lines appear in different languages.
     */
    fun getReduceMotionTitle(): String = "Reduce motion"

    fun getReduceMotionHint(): String = "Turn off animations and moving effects"

    /**
     * 159 abstract appearance texts follow, the largest block in the interface, all required from
     * every concrete implementation.
     */
    val appearanceText1: String
    val appearanceText2: String
    val appearanceText3: String
    val appearanceText4: String
    val appearanceText5: String
    val appearanceText6: String
    val appearanceText7: String
    val appearanceText8: String
    val appearanceText9: String
    val appearanceText10: String
    val appearanceText11: String
    val appearanceText12: String
    val appearanceText13: String
    val appearanceText14: String
    val appearanceText15: String
    val appearanceText16: String
    val appearanceText17: String
    val appearanceText18: String
    val appearanceText19: String
    val appearanceText20: String
    val appearanceText21: String
    val appearanceText22: String
    val appearanceText23: String
    val appearanceText24: String
    val appearanceText25: String
    val appearanceText26: String
    val appearanceText27: String
    val appearanceText28: String
    val appearanceText29: String
    val appearanceText30: String
    val appearanceText31: String
    val appearanceText32: String
    val appearanceText33: String
    val appearanceText34: String
    val appearanceText35: String
    val appearanceText36: String
    val appearanceText37: String
    val appearanceText38: String
    val appearanceText39: String
    val appearanceText40: String
    val appearanceText41: String
    val appearanceText42: String
    val appearanceText43: String
    val appearanceText44: String
    val appearanceText45: String
    val appearanceText46: String
    val appearanceText47: String
    val appearanceText48: String
    val appearanceText49: String
    val appearanceText50: String
    val appearanceText51: String
    val appearanceText52: String
    val appearanceText53: String
    val appearanceText54: String
    val appearanceText55: String
    val appearanceText56: String
    val appearanceText57: String
    val appearanceText58: String
    val appearanceText59: String
    val appearanceText60: String
    val appearanceText61: String
    val appearanceText62: String
    val appearanceText63: String
    val appearanceText64: String
    val appearanceText65: String
    val appearanceText66: String
    val appearanceText67: String
    val appearanceText68: String
    val appearanceText69: String
    val appearanceText70: String
    val appearanceText71: String
    val appearanceText72: String
    val appearanceText73: String
    val appearanceText74: String
    val appearanceText75: String
    val appearanceText76: String
    val appearanceText77: String
    val appearanceText78: String
    val appearanceText79: String
    val appearanceText80: String
    val appearanceText81: String
    val appearanceText82: String
    val appearanceText83: String
    val appearanceText84: String
    val appearanceText85: String
    val appearanceText86: String
    val appearanceText87: String
    val appearanceText88: String
    val appearanceText89: String
    val appearanceText90: String
    val appearanceText91: String
    val appearanceText92: String
    val appearanceText93: String
    val appearanceText94: String
    val appearanceText95: String
    val appearanceText96: String
    val appearanceText97: String
    val appearanceText98: String
    val appearanceText99: String
    val appearanceText100: String
    val appearanceText101: String
    val appearanceText102: String
    val appearanceText103: String
    val appearanceText104: String
    val appearanceText105: String
    val appearanceText106: String
    val appearanceText107: String
    val appearanceText108: String
    val appearanceText109: String
    val appearanceText110: String
    val appearanceText111: String
    val appearanceText112: String
    val appearanceText113: String
    val appearanceText114: String
    val appearanceText115: String
    val appearanceText116: String
    val appearanceText117: String
    val appearanceText118: String
    val appearanceText119: String
    val appearanceText120: String
    val appearanceText121: String
    val appearanceText122: String
    val appearanceText123: String
    val appearanceText124: String
    val appearanceText125: String
    val appearanceText126: String
    val appearanceText127: String
    val appearanceText128: String
    val appearanceText129: String
    val appearanceText130: String
    val appearanceText131: String
    val appearanceText132: String
    val appearanceText133: String
    val appearanceText134: String
    val appearanceText135: String
    val appearanceText136: String
    val appearanceText137: String
    val appearanceText138: String
    val appearanceText139: String
    val appearanceText140: String
    val appearanceText141: String
    val appearanceText142: String
    val appearanceText143: String
    val appearanceText144: String
    val appearanceText145: String
    val appearanceText146: String
    val appearanceText147: String
    val appearanceText148: String
    val appearanceText149: String
    val appearanceText150: String
    val appearanceText151: String
    val appearanceText152: String
    val appearanceText153: String
    val appearanceText154: String
    val appearanceText155: String
    val appearanceText156: String
    val appearanceText157: String
    val appearanceText158: String
    val appearanceText159: String

    /**
     * getQrScanHint through getShowQrLabel are all defaults, so the QR texts need no override to
     * compile, unlike the abstract blocks above.
     */
    fun getQrScanHint(): String = "Scan this QR code to import"

    /**
     * No placeholder, so a failure reason cannot be included, whereas getSavedToFormat below takes
     * the save location.
     */
    fun getQrSaveError(): String = "Failed to save QR"

    fun getSaveAsPngLabel(): String = "Save as PNG"

    fun getSaveQrTitle(): String = "Save QR code"

    /** Format string used to describe where a QR was saved, e.g. "Saved to %s". */
    fun getSavedToFormat(): String = "Saved to %s"

    /**
     * A pattern with one %s: filled with String.format and "Home", it gives "QR code — Home". An
     * override that drops the %s silently loses the name, and one that adds a second %s while the
     * caller passes a single argument throws MissingFormatArgumentException.
     */
    fun getQrTitleFormat(): String = "QR code — %s"

    fun getShowQrLabel(): String = "Show QR code"

    fun getLoadingServersLabel(): String = "Loading servers…"

    fun getTapToRefreshLabel(): String = "Tap to refresh"

    fun getViewConfigLabel(): String = "View config"

    /**
     * Like every member with a body it stays English until overridden, so an implementation
     * translating these labels must override both this and getViewConfigLabel above to keep them
     * in one language.
     */
    fun getCopyJsonLabel(): String = "Copy JSON"
}
