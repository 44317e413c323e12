package llc.itdev.incy.data.premium

import llc.itdev.incy.data.local.PreferencesManager

/** The preferences behind the first-value, provider and remove-preference actions. */
class IncyWidgetRepoImpl(val preferences: PreferencesManager)
