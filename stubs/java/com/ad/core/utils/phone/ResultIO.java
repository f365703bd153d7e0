// Stand-in for the audio ad SDK's result of an I/O call, a value or an error: a type only (ad service, not available here).
package com.ad.core.utils.phone;

public interface ResultIO<T, E> {
}
