// Stand-in for the Facebook Audience Network SDK's Ad: an ad of a service with no ad to give.
package com.facebook.ads;

public interface Ad {

    void destroy();
}
