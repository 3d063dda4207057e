package text;

import android.text.PrecomputedText;

// Supplies the text metrics parameters of a text view.
public interface TextParamsSource {
    PrecomputedText.Params getTextMetricsParams();
}
