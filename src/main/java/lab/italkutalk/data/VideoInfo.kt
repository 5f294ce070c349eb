/*
 * Describes one video; practiceRate is its only mutable field, so it can change after
 * construction.
 */
package lab.italkutalk.data

class VideoInfo(val type: Int,
                val videourl: String,
                val title: String,
                val titleSimple: String,
                val thumbnails: String,
                val duration: String,
                var practiceRate: Int,
                val hasSubCaption: Boolean)
