package publish;

import com.hivemq.extension.sdk.api.services.publish.PublishService;

/**
 * The publish service handed to extensions. It has no members, as no caller uses any.
 */
public class PublishServiceImpl implements PublishService {
}
