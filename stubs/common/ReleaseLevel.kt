// Stand-in for React Native's release levels; the app names only the stable one.
package common

enum class ReleaseLevel { STABLE }
