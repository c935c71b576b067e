/**
 * One Robolectric sandbox for all tests (native graphics for the screens' pictures, the JDK's TLS for the mail and
 * pay servers' stand-ins), so that the stand-in servers and the app's static state belong to one set of classes.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF)
package com.priberel.teacher;

import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
