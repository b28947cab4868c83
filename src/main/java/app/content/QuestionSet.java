/*
 * Parses a named, positioned set of questions from JSON; each question carries an answer, an
 * order, related question ids and a category object. readFieldFrom handles the top-level keys and
 * hands the "questions" array to readQuestions. readQuestions creates one QuestionItem per element
 * and fills it through readQuestionItem and readQuestionItemField, which also reads the category
 * object inline. One QuestionKey enum serves all three levels, and each switch picks which of its
 * ordinals that level accepts.
 */
package app.content;

import android.os.Parcelable;
import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class QuestionSet extends JsonEntity {
    public static final Parcelable.Creator<QuestionSet> CREATOR = new ModelCreator<>(QuestionSet.class);
    /**
     * Final and filled in place: every read of "questions" clears and refills it, so references
     * held elsewhere see the new contents.
     */
    public final ArrayList<QuestionItem> questions = new ArrayList<>();
    public String name;
    public int position;
    public int version;

    public enum QuestionKey {
        ID("_id"),
        V("__v"),
        Name("name"),
        Position("position"),
        Question_List("questions"),
        Question_ListItem_ID("questionId"),
        Question_ListItem_Answer("answer"),
        Question_ListItem_Question("question"),
        Question_ListItem_Order("order"),
        Question_ListItem_Related("relatedQuestions"),
        Question_ListItem_Category("category");
        
        public final String tag;

        private QuestionKey(String tag) {
            this.tag = tag;
        }

        /**
         * A linear, case-insensitive scan in which the first match wins; for example "Questions"
         * maps to Question_List, and a null or unknown tag returns null.
         */
        public static QuestionKey fromTag(String tag) {
            for (QuestionKey key : values()) {
                if (key.tag.equalsIgnoreCase(tag)) {
                    return key;
                }
            }
            return null;
        }
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing QuestionSet; each
     * QuestionItem creates its own.
     */
    public final class QuestionCategory {
        public String id;
        public String name;
        public int position;
        public int version;
    }

    /**
     * Also an inner class; readQuestions creates each one with this QuestionSet as the enclosing
     * instance.
     */
    public final class QuestionItem {
        public final QuestionCategory category = new QuestionCategory();
        public String answer;
        public String question;
        public String questionId;
        public final ArrayList<String> relatedQuestions = new ArrayList<>();
        public int order;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    @Override
    public final boolean readFieldFrom(String key, JsonReader reader, Object valueObj, HashMap<String, Object> cacheReport, boolean onlyWhenNotExists, boolean resetMark) throws IOException, InstantiationException, IllegalAccessException {
        QuestionKey parcelKey = QuestionKey.fromTag(key);
        if (parcelKey == null) {
            Objects.toString(parcelKey);
            return false;
        }
        // Only ordinals 0 to 4 are top-level fields; item keys such as "answer" fall to default
        // and return false here.
        switch (parcelKey.ordinal()) {
            case 0:
                if (reader != null)
                    valueObj = BaseModel.readString(reader, this.id);
                this.id = (String) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.tag, valueObj);
                break;
            case 1:
                if (reader != null)
                    valueObj = BaseModel.readInt(reader, this.version);
                this.version = (int) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.tag, valueObj);
                break;
            case 2:
                if (reader != null)
                    valueObj = BaseModel.readString(reader, this.name);
                this.name = (String) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.tag, valueObj);
                break;
            case 3:

                if (reader != null)
                    valueObj = BaseModel.readInt(reader, position);
                this.position = (int) valueObj;
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.tag, valueObj);
                break;
            case 4:
                if (reader != null) {
                    // readQuestions returns this.questions itself, so cacheReport stores the live
                    // list rather than a snapshot.
                    valueObj = readQuestions(reader, this.questions);
                } else {
                    ArrayList<QuestionItem> questions = this.questions;
                    // Without a reader, valueObj must be a List of QuestionItem, which replaces
                    // the current contents.
                    questions.clear();
                    questions.addAll((List<QuestionItem>) valueObj);
                }
                if (cacheReport == null) {
                    break;
                }
                cacheReport.put(parcelKey.tag, valueObj);
                break;
            default:
                return false;
        }
        return true;
    }

    private QuestionItem readQuestionItem(JsonReader reader, QuestionItem result) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            // Any field not claimed by readQuestionItemField is skipped, so the reader stays
            // positioned on the next name.
            if (!readQuestionItemField(reader, reader.nextName(), result)) {
                reader.skipValue();
            }
        }
        skipObject(reader);
        return result;
    }

    private boolean readQuestionItemField(JsonReader reader, String key, QuestionItem result) throws IOException {
        QuestionKey questionKey = QuestionKey.fromTag(key);
        if (questionKey == null) {
            Objects.toString(questionKey);
            return false;
        }
        String value;
        boolean handled;
        // Item level accepts ordinals 5 to 10. The shared keys "_id", "__v", "name" and
        // "position", ordinals 0 to 3, return false here and are skipped by the caller.
        switch (questionKey.ordinal()) {
            case 5:
                result.questionId = readString(reader, result.questionId);
                handled = true;
                break;
            case 6:
                result.answer = readString(reader, result.answer);
                handled = true;
                break;
            case 7:
                result.question = readString(reader, result.question);
                handled = true;
                break;
            case 8:
                result.order = readInt(reader, result.order);
                handled = true;
                break;
            case 9:
                ArrayList<String> related = result.relatedQuestions;
                // Replaces rather than appends, so when the key repeats only the last array is
                // kept.
                related.clear();
                reader.beginArray();
                while (reader.hasNext()) {
                    // Each array element is read as a string with an empty default.
                    related.add(readString(reader, ""));
                }
                skipArray(reader);
                return true;
            case 10:
                reader.beginObject();
                while (reader.hasNext()) {
                    QuestionCategory category = result.category;
                    value = reader.nextName();
                    QuestionKey fromTag = QuestionKey.fromTag(value);
                    if (fromTag == null) {
                        Objects.toString(fromTag);
                        reader.skipValue();
                    } else {
                        // Within category only ordinals 0 to 3 are taken; continue and break both
                        // move on to the next name, and any other known key is skipped.
                        switch (fromTag.ordinal()) {
                            case 0:
                                category.id = readString(reader, category.id);
                                continue;
                            case 1:
                                category.version = readInt(reader, category.version);
                                break;
                            case 2:
                                category.name = readString(reader, category.name);
                                break;
                            case 3:
                                category.position = readInt(reader, category.position);
                                break;
                            default:
                                reader.skipValue();
                                continue;
                        }
                    }
                }
                skipObject(reader);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    private ArrayList<QuestionItem> readQuestions(JsonReader reader, ArrayList<QuestionItem> result) throws IOException {
        reader.beginArray();
        result.clear();
        // Clearing happens after the array opens, so the existing questions are kept if beginArray
        // fails; the list then gets one new QuestionItem per element, in array order.
        while (reader.hasNext()) {
            result.add(readQuestionItem(reader, new QuestionItem()));
        }
        skipArray(reader);
        return result;
    }
}
