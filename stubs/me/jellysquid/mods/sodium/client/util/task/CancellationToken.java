/* Stand-in for Embeddium's (Sodium 0.5 API) CancellationToken (stubs/): a running section build's token.
   The mod only tests a section's token for null, so it has no members here. */
package me.jellysquid.mods.sodium.client.util.task;

public interface CancellationToken {
}
