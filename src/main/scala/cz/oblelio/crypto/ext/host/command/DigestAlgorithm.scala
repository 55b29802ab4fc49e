package cz.oblelio.crypto
package ext.host.command

/**
 * Supported digest algorithms.
 */
enum DigestAlgorithm:
    /**
     * Declaration order fixes ordinal and values order; reordering changes both.
     */
    case SHA256
    case SHA384
    case SHA512
