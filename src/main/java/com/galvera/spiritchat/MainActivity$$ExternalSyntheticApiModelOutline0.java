/*
 * An empty final class in this package; it declares no members.
 */
package com.galvera.spiritchat;

public final /* synthetic */ class MainActivity$$ExternalSyntheticApiModelOutline0 {
}
