/*
 * Selects which encrypted file the Context helpers use; Password maps to password.txt.
 */
package lab.italkutalk.helper

enum class EncryptedFileType {
    Password
}
