package app.files;

import com.hivemq.extension.sdk.api.annotations.NotNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public final class FileUtils2 {

    private FileUtils2() {
    }

    /**
     * The files directly in the folder whose names end with the suffix, ordered by name. A
     * missing or unreadable folder gives an empty list.
     */
    public static @NotNull List<File> listFiles(final @NotNull String suffix, final @NotNull File folder) {
        final File[] files = folder.listFiles((dir, name) -> name.endsWith(suffix));
        if (files == null) {
            return new ArrayList<>();
        }
        final List<File> result = new ArrayList<>(Arrays.asList(files));
        result.sort(Comparator.comparing(File::getName));
        return result;
    }
}
