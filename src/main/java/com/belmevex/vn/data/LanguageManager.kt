/*
 * Looks up localized strings by key. Each key maps to an array ordered by language, and get
 * returns the entry at the current language's index. The current language starts as English.
 */
package com.belmevex.vn.data

object LanguageManager {

    enum class LanguageType {
        CHT {
            override fun index() = 0
        },
        ENU {
            override fun index() = 1
        },
        VN {
            override fun index() = 2
        };

        /**
         * Gives the position of this language's string in every data array. Order is CHT 0, ENU 1,
         * VN 2.
         */
        abstract fun index(): Int
    }

    @JvmStatic
    var currentLanguage: LanguageType = LanguageType.ENU
        set(value) {
            // Setting the language it already has does nothing and prints no log.
            if (value != field) {
                println("Current language changed to $value")
                field = value
            }
        }

    @JvmStatic
    fun get(key: String): String? {
        return try {
            // A missing key gives null. An array too short for the index throws, and the catch
            // turns that into null. For example, get("Dismiss") with VN reads index 2, the third
            // entry.
            data[key]?.get(currentLanguage.index())
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    val data: HashMap<String, Array<String>> = hashMapOf(
        "SliderVideos" to arrayOf("影像輪播", "Camera video cycling", "Băng chuyền video"),//影像輪播 Camera video cycling Băng chuyền video
        "Sampler" to arrayOf("Sampler", "Sampler", "Sampler"),//Sampler Sampler Sampler
        "Dismiss" to arrayOf("DismissCHT", "Dismiss", "Bỏ qua"),//DismissCHT Dismiss Bỏ qua
    )
}
