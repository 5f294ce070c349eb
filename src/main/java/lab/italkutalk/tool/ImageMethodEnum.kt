/*
 * Lists the kinds of image source the app tells apart.
 */
package lab.italkutalk.tool

enum class ImageMethodEnum {
    No,
    Person ,
    Photo  ,
    Sticker,
    Video  ,
    Resource,
}
