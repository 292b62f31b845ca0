/*
 * Subclasses FileProvider unchanged, giving the app its own provider class.
 */
package com.galbeto.kafe.Helpers;

import androidx.core.content.FileProvider;

public class KafeProvider extends FileProvider {
}
