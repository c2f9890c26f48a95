// Stand-in for React Native's release levels; the app names only the stable one.
package com.facebook.react.common

/**
 * React Native also defines CANARY and EXPERIMENTAL levels.
 */
enum class ReleaseLevel { STABLE }
