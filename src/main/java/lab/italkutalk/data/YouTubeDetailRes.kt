/*
 * Models a YouTube video details response as an optional error plus items, each with an id, a
 * snippet and content details.
 */
package lab.italkutalk.data

class YouTubeDetailRes(val error: String?, val items: Array<Item>) {
    class Item(val id: String, val snippet: Snippet, val contentDetails: ContentDetails)
    class Snippet(val publishedAt: String,
                  val channelId: String,
                  val title: String,
                  val description: String)

    /**
     * duration stays a raw string, with no parsing here.
     */
    class ContentDetails(val duration: String)
    class PageInfo(val resultsPerPage: Int, val totalResults: Int)

    /**
     * Holds five thumbnail sizes, each a Photo with a URL and pixel width and height.
     */
    class Thumbnails(val default: Photo,
                     val medium: Photo,
                     val high: Photo,
                     val standard: Photo,
                     val maxres: Photo)

    class Photo(val url: String, val width: Int, val height: Int)

    class Localized(val title: String, val description: String)
}
