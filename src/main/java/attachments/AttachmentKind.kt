/*
 * Kinds of attachment that Message.Extras.type can hold.
 */
package attachments

enum class AttachmentKind { VoiceNote, Attachment }
