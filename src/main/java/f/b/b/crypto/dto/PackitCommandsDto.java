/*
 * Gson-bound group of commands sharing one description and topic id.
 */
package f.b.b.crypto.dto;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PackitCommandsDto {
    @SerializedName("Description")
    public String description;
    @SerializedName("TopicId")
    public String topicId;
    @SerializedName("Commands")
    public List<PackitCommandDto> commands;

    @Override
    public String toString() {
        // Builds text such as "PackitCommandsDto - TopicId: T, Description: D, Req: R1, Req: R2",
        // with one Req entry per command in list order.
        StringBuilder sb = new StringBuilder();
        sb.append("PackitCommandsDto - ");
        sb.append("TopicId: ");
        sb.append(topicId);
        sb.append(", ");
        sb.append("Description: ");
        sb.append(description);
        for(PackitCommandDto command : commands) {
            sb.append(", ");
            sb.append("Req: ");
            sb.append(command.request);
        }
        return sb.toString();
    }
}
