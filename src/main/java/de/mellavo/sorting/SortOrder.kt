package de.mellavo.sorting

/** How the launcher sorts the apps in its drawer. */
enum class SortOrder { ALPHABETICALLY, INSTALLATION_DATE }
