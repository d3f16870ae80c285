<%! static String SERVICE_CODE = "daily-report"; %>
