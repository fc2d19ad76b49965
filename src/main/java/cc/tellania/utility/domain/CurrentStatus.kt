package cc.tellania.utility.domain

enum class CurrentStatus { NORMAL, ABNORMAL, CHARGING }
