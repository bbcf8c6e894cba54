/*
 * Stand-in for the phone's Wireless Messaging API (JSR 120), which no registry serves for MicroEmulator:
 * only what the app calls. It lives on the emulator's class path, never in the MIDlet jar.
 */
package javax.wireless.messaging;

/** A message that a MessageConnection sends. */
public interface Message {
}
