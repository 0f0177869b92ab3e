/*
 * Inflates search_view into itself and stays hidden until the menu item given to setMenuItem is
 * tapped, which clears and focuses the field and reports onSearchViewShown. Each keystroke reruns
 * the filter of the current SearchAdapter and, while open, reaches onQueryTextChange; the
 * keyboard's search action reaches onQueryTextSubmit. setSuggestions installs a fresh adapter
 * filtered by the text already typed, and closeSearch drops that adapter, hides the view and
 * reports onSearchViewClosed. The searchOpen flag ties these together: it gates change callbacks
 * and turns a second close into a no-op.
 */
package com.sytarix.weather.weatherforecast.searchview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.sytarix.weather.weatherforecast.R;
import com.sytarix.weather.weatherforecast.information;

import java.util.ArrayList;
import java.util.List;

/**
 * A search bar that covers the toolbar when its menu item is tapped. Suggestions are listed through
 * SearchAdapter and a tapped one is handed to the data listener.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    public interface OnDataRecieverListener {
        void onDataRecieved(information information);
    }

    /** The loading overlay that callers show while a search runs. */
    public ProgressBar progressBar;
    /**
     * Public so callers can show or hide this panel; closeSearch hides it along with the whole
     * view.
     */
    public FrameLayout frameLayout;
    private final EditText searchText;
    private final ListView suggestionList;
    private final ImageButton voiceButton;
    private SearchAdapter adapter;
    private OnQueryTextListener queryTextListener;
    private SearchViewListener searchViewListener;
    private OnDataRecieverListener dataRecieverListener;
    /**
     * Set only in showSearch and cleared only in closeSearch.
     */
    private boolean searchOpen;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.search_view, this, true);
        progressBar = findViewById(R.id.progressBar);
        frameLayout = findViewById(R.id.frameLayout);
        searchText = findViewById(R.id.searchTextView);
        suggestionList = findViewById(R.id.suggestion_list);
        voiceButton = findViewById(R.id.action_voice_btn);
        // The voice button stays hidden until setVoiceSearch(true) runs on a device with a
        // recognizer.
        voiceButton.setVisibility(GONE);
        setVisibility(GONE);

        findViewById(R.id.action_up_btn).setOnClickListener(v -> closeSearch());
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (adapter != null) {
                    // Filtering runs asynchronously on each keystroke; adapter is null before the
                    // first setSuggestions and after closeSearch, and then typing filters nothing.
                    adapter.getFilter().filter(s);
                }
                // showSearch clears the text before setting searchOpen, and closeSearch clears the
                // flag before clearing the text, so neither reset reaches onQueryTextChange.
                if (queryTextListener != null && searchOpen) {
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        searchText.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action submits; other actions, or a missing listener, return false
            // so the editor applies its default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && queryTextListener != null) {
                return queryTextListener.onQueryTextSubmit(searchText.getText().toString());
            }
            return false;
        });
        suggestionList.setOnItemClickListener((parent, view, position, id) -> {
            if (dataRecieverListener != null) {
                // position indexes the list as currently filtered, and the item is cast back to
                // information.
                dataRecieverListener.onDataRecieved((information) adapter.getItem(position));
            }
        });
        voiceButton.setOnClickListener(v -> listen());
    }

    public void setMenuItem(MenuItem menuItem) {
        // Replaces any click listener already on the item; returning true consumes the click.
        menuItem.setOnMenuItemClickListener(item -> {
            showSearch();
            return true;
        });
    }

    private void showSearch() {
        searchText.setText("");
        setVisibility(VISIBLE);
        searchOpen = true;
        searchText.requestFocus();
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }

    public void closeSearch() {
        // Closing twice, or before opening, returns here without notifying the listener.
        if (!searchOpen) {
            return;
        }
        searchOpen = false;
        searchText.setText("");
        suggestionList.setAdapter(null);
        // Dropping the adapter means the next open lists nothing until setSuggestions is called
        // again.
        adapter = null;
        frameLayout.setVisibility(GONE);
        setVisibility(GONE);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewClosed();
        }
    }

    public boolean isSearchOpen() {
        return searchOpen;
    }

    /** The voice button shows only when asked for and the device has a speech recognizer. */
    public void setVoiceSearch(boolean voiceSearch) {
        voiceButton.setVisibility(voiceSearch && SpeechRecognizer.isRecognitionAvailable(getContext()) ? VISIBLE : GONE);
    }

    /** Puts the first thing heard into the search field, which starts a search as typing does. */
    private void listen() {
        // A new recognizer on each tap, destroyed in onResults or onError; the other callbacks do
        // nothing.
        SpeechRecognizer recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
        recognizer.setRecognitionListener(new RecognitionListener() {
            @Override
            public void onResults(Bundle results) {
                List<String> heard = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                if (heard != null && !heard.isEmpty()) {
                    // Setting the text fires the TextWatcher, so the spoken words filter
                    // suggestions and reach onQueryTextChange just as typing does.
                    searchText.setText(heard.get(0));
                }
                recognizer.destroy();
            }

            @Override
            public void onError(int error) {
                recognizer.destroy();
            }

            @Override public void onReadyForSpeech(Bundle params) { }
            @Override public void onBeginningOfSpeech() { }
            @Override public void onRmsChanged(float rmsdB) { }
            @Override public void onBufferReceived(byte[] buffer) { }
            @Override public void onEndOfSpeech() { }
            @Override public void onPartialResults(Bundle partialResults) { }
            @Override public void onEvent(int eventType, Bundle params) { }
        });
        recognizer.startListening(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM));
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    public void setOnDataRecieverListener(OnDataRecieverListener listener) {
        dataRecieverListener = listener;
    }

    /** Lists the suggestions whose name starts with the typed text. */
    public void setSuggestions(ArrayList<information> suggestions) {
        // Each call builds a new adapter, and filtering by the current text keeps the list in step
        // with what is already typed: suggestions that arrive after "par" was entered show only
        // matching names.
        adapter = new SearchAdapter(getContext(), suggestions, null, true);
        suggestionList.setAdapter(adapter);
        adapter.getFilter().filter(searchText.getText());
    }
}
